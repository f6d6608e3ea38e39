/*
 * Keeps navigation for the reference browser. Each request is resolved to a ReferenceNavState,
 * written through writeNavigation, and then the reference screen is opened through transitions.
 * Before a move to a different page, the current state is pushed onto an in-memory back history
 * capped at 64. Leaving a section also saves its page and scroll as a bookmark that later section
 * jumps restore. History and bookmarks live only in this object, while the current state is read
 * back through readNavigation each time it is needed.
 */
package valtaren.zungjunggame.app

import com.badlogic.gdx.Gdx
import valtaren.zungjunggame.persist.ReferenceNavState
import valtaren.zungjunggame.render.reference.ReferenceCatalog

/**
 * Навигация по Справке: история «Назад» и закладки разделов.
 */
class AppNavigationEffects(
    private val transitions: ScreenTransitions,
    private val writeNavigation: (ReferenceNavState) -> Unit,
    private val readNavigation: () -> ReferenceNavState? = { null },
) : NavigationEffects {

    companion object {
        /**
         * When a push exceeds this limit, the oldest entries are dropped from the front.
         */
        private const val MAX_HISTORY = 64

        /**
         * The default state is the Rules section's default page, with both scrolls at 0 and the
         * last flag false.
         */
        private fun defaultNavigation(): ReferenceNavState {
            val section = ReferenceCatalog.Section.Rules
            return ReferenceNavState(
                section,
                ReferenceCatalog.defaultPageId(section),
                0f,
                0f,
                false,
            )
        }
    }

    private val history = ArrayDeque<ReferenceNavState>()
    private val sectionBookmarks = ReferenceSectionBookmarks()

    fun canGoBack(): Boolean = history.isNotEmpty()

    override fun openReference(pageId: String?) {
        // With no page id, the screen opens on whatever state is stored, with no history entry.
        if (pageId == null) {
            transitions.openReference()
            return
        }
        val current = readNavigation()
        val base = current ?: defaultNavigation()
        val targetNav = when (val t = ReferenceCatalog.resolveHref(pageId)) {
            is ReferenceCatalog.LinkTarget.Page -> {
                // Asking for the page already shown only opens the screen, with no history entry
                // and no write.
                if (t.section == base.section && t.pageId == base.pageId) {
                    transitions.openReference()
                    return
                }
                val sameSection = t.section == base.section
                // Within the same section the table-of-contents scroll is kept. The content scroll
                // always restarts at 0.
                base.copy(
                    section = t.section,
                    pageId = t.pageId,
                    tocScrollY = if (sameSection) base.tocScrollY else 0f,
                    contentScrollY = 0f,
                )
            }
            is ReferenceCatalog.LinkTarget.SectionTarget -> {
                if (t.section == base.section) {
                    transitions.openReference()
                    return
                }
                resolveSectionTarget(
                    targetSection = t.section,
                    base = base,
                )
            }
            is ReferenceCatalog.LinkTarget.External -> null
            // Unresolved ids are tried as section ids. External links and unknown ids yield null,
            // so the `?: return` below leaves without opening the screen.
            null -> {
                val sec = ReferenceCatalog.Section.entries.firstOrNull { it.id == pageId }
                if (sec != null) {
                    if (sec == base.section) {
                        transitions.openReference()
                        return
                    }
                    resolveSectionTarget(sec, base)
                } else null
            }
        } ?: return

        // The transition is recorded before the write because recordTransition reads the current,
        // not yet replaced, state.
        recordTransition(targetNav)
        writeNavigation(targetNav)
        transitions.openReference()
    }

    override fun openReferenceSection(sectionId: String) {
        // An unknown section id is ignored.
        val targetSec = ReferenceCatalog.Section.entries.firstOrNull { it.id == sectionId }
            ?: return
        val base = readNavigation() ?: defaultNavigation()
        if (targetSec == base.section) {
            transitions.openReference()
            return
        }
        val targetNav = resolveSectionTarget(targetSec, base)
        recordTransition(targetNav)
        writeNavigation(targetNav)
        transitions.openReference()
    }

    /** Закладка [targetSection], если её страница ещё существует; иначе страница раздела по умолчанию. */
    private fun resolveSectionTarget(
        targetSection: ReferenceCatalog.Section,
        base: ReferenceNavState,
    ): ReferenceNavState {
        // The bookmark is used only if its page still exists in the catalog. Otherwise the
        // section's default page is used with both scrolls at 0.
        val restored = sectionBookmarks.restore(targetSection) { pageId ->
            ReferenceCatalog.page(targetSection, pageId) != null
        }
        return if (restored != null) {
            base.copy(
                section = targetSection,
                pageId = restored.pageId,
                tocScrollY = restored.tocScrollY,
                contentScrollY = restored.contentScrollY,
            )
        } else {
            base.copy(
                section = targetSection,
                pageId = ReferenceCatalog.defaultPageId(targetSection),
                tocScrollY = 0f,
                contentScrollY = 0f,
            )
        }
    }

    override fun openReferenceExternal(url: String) {
        // Failures from opening the URI are swallowed.
        runCatching { Gdx.net.openURI(url) }
    }

    override fun referenceHistoryBack() {
        // Going back pops one entry and does nothing on an empty history. Nothing is pushed in its
        // place, and the screen is not reopened.
        val prev = history.removeLastOrNull() ?: return
        val current = readNavigation()
        // Leaving a section by going back also bookmarks the page being left.
        if (current != null && current.section != prev.section) {
            sectionBookmarks.snapshot(
                current.section,
                current.pageId,
                current.tocScrollY,
                current.contentScrollY,
            )
        }
        val base = current ?: defaultNavigation()
        val targetNav = base.copy(
            section = prev.section,
            pageId = prev.pageId,
            tocScrollY = prev.tocScrollY,
            contentScrollY = prev.contentScrollY,
        )
        writeNavigation(targetNav)
    }

    override fun dismissReference() {
        transitions.dismissReference()
    }

    private fun recordTransition(targetNav: ReferenceNavState) {
        // Текущая страница попадает в историю при переходе на другую страницу
        // (в том же или другом разделе); при смене раздела запоминается закладка.
        val current = readNavigation() ?: return
        if (current.section == targetNav.section && current.pageId == targetNav.pageId) return

        history.addLast(current)
        while (history.size > MAX_HISTORY) history.removeFirst()
        if (current.section != targetNav.section) {
            sectionBookmarks.snapshot(
                current.section,
                current.pageId,
                current.tocScrollY,
                current.contentScrollY,
            )
        }
    }
}
