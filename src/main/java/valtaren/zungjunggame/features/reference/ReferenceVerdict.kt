package valtaren.zungjunggame.features.reference

import valtaren.zungjunggame.render.reference.ReferenceCatalog

/**
 * Commands resolved from reference-screen input: close the screen, step back in
 * history, open a table-of-contents page, follow a link, or jump to a section.
 */
data class ReferenceVerdict(
    val close: Boolean = false,
    val historyBack: Boolean = false,
    val tocPageId: String? = null,
    val linkHref: String? = null,
    val section: ReferenceCatalog.Section? = null,
)
