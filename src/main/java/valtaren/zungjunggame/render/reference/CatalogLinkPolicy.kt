/*
 * Filters links in a rich-text document so that only links the reference catalog resolves to a
 * page or section, plus the settings link, stay clickable. Every other link loses its href and, if
 * it used the named "link" colour, that colour too. Each dropped link is reported through a
 * callback with a reason. isInternalPage, stripNonCatalogLinks and resolveTutorialHref all
 * classify hrefs through ReferenceCatalog.resolveHref, so they agree on what counts as a page or
 * section target.
 */
package valtaren.zungjunggame.render.reference

import valtaren.zungjunggame.render.richtext.Block
import valtaren.zungjunggame.render.richtext.Inline
import valtaren.zungjunggame.render.richtext.RichColor
import valtaren.zungjunggame.render.richtext.RichDoc
import valtaren.zungjunggame.render.richtext.TextStyle

/**
 * Resolves links against [ReferenceCatalog] only. Non-catalog spans become plain text.
 */
object CatalogLinkPolicy {
    /**
     * isAppHref compares against this value ignoring case, so "Settings" and "SETTINGS" also pass.
     */
    const val SETTINGS_HREF = "settings"

    /**
     * Reasons handed to onReject. Empty is used for blank hrefs, External when the resolver
     * returns an External target, and Unresolved for any other result that is neither a page nor a
     * section.
     */
    enum class RejectReason {
        External,
        Unresolved,
        Empty,
    }

    fun isInternalPage(href: String): Boolean {
        val t = ReferenceCatalog.resolveHref(href)
        return t is ReferenceCatalog.LinkTarget.Page || t is ReferenceCatalog.LinkTarget.SectionTarget
    }

    fun isAppHref(href: String): Boolean = href.equals(SETTINGS_HREF, ignoreCase = true)

    fun stripNonCatalogLinks(
        doc: RichDoc,
        onReject: (href: String, reason: RejectReason) -> Unit = { _, _ -> },
    ): RichDoc {
        // Only Text inlines that carry a linkHref are examined; any other inline is returned
        // unchanged.
        fun inline(i: Inline): Inline {
            if (i !is Inline.Text) return i
            val href = i.linkHref ?: return i
            // A blank href such as "  " is rejected here, before resolveHref is called.
            if (href.isBlank()) {
                onReject(href, RejectReason.Empty)
                return i.copy(
                    linkHref = null,
                    style =
                        if (i.style.color == RichColor.Named("link")) {
                            // Only the named "link" colour is cleared, so a span with any other
                            // explicit colour keeps it after losing its link.
                            i.style.copy(color = null)
                        } else {
                            i.style
                        },
                )
            }
            // The settings href is kept without consulting the catalog.
            if (isAppHref(href)) return i
            val target = ReferenceCatalog.resolveHref(href)
            if (target is ReferenceCatalog.LinkTarget.Page || target is ReferenceCatalog.LinkTarget.SectionTarget) {
                return i
            }
            val reason = if (target is ReferenceCatalog.LinkTarget.External) {
                RejectReason.External
            } else {
                RejectReason.Unresolved
            }
            onReject(href, reason)
            return i.copy(
                linkHref = null,
                style =
                    if (i.style.color == RichColor.Named("link")) {
                        i.style.copy(color = null)
                    } else {
                        i.style
                    },
            )
        }

        // Rewrites every span list in each block kind. For tables this covers the header cells and
        // each cell of every row.
        fun block(b: Block): Block =
            when (b) {
                is Block.Heading -> b.copy(spans = b.spans.map(::inline))
                is Block.Paragraph -> b.copy(spans = b.spans.map(::inline))
                is Block.BulletList -> b.copy(items = b.items.map { item -> item.map(::inline) })
                is Block.NumberedList -> b.copy(items = b.items.map { item -> item.map(::inline) })
                is Block.Table ->
                    b.copy(
                        header = b.header.map { cell -> cell.map(::inline) },
                        rows = b.rows.map { row -> row.map { cell -> cell.map(::inline) } },
                    )
            }

        // Builds a new RichDoc from the mapped blocks instead of changing the incoming one.
        return RichDoc(doc.blocks.map(::block))
    }

    /**
     * A page target yields its section and pageId. A section target yields its section paired with
     * "". Every other result yields null.
     */
    fun resolveTutorialHref(href: String): Pair<ReferenceCatalog.Section, String>? =
        when (val target = ReferenceCatalog.resolveHref(href)) {
            is ReferenceCatalog.LinkTarget.Page -> target.section to target.pageId
            is ReferenceCatalog.LinkTarget.SectionTarget -> target.section to ""
            else -> null
        }
}
