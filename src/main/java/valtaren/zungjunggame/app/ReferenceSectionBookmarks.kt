package valtaren.zungjunggame.app

import valtaren.zungjunggame.render.reference.ReferenceCatalog

/**
 * Last reference read per section (list scroll + page scroll), kept in memory only.
 */
class ReferenceSectionBookmarks {

    private val last = mutableMapOf<ReferenceCatalog.Section, SectionBookmark>()

    fun snapshot(section: ReferenceCatalog.Section, pageId: String, tocScrollY: Float, contentScrollY: Float) {
        // An empty page id is never recorded, so a blank page cannot overwrite the last real
        // bookmark.
        if (pageId.isEmpty()) return
        // Negative scroll offsets are clamped to 0, so a restore never starts above the top.
        last[section] = SectionBookmark(pageId, tocScrollY.coerceAtLeast(0f), contentScrollY.coerceAtLeast(0f))
    }

    /** The remembered spot, or null when nothing was saved for the section or its page no longer exists. */
    fun restore(section: ReferenceCatalog.Section, pageExists: (String) -> Boolean): SectionBookmark? =
        last[section]?.takeIf { pageExists(it.pageId) }
}
