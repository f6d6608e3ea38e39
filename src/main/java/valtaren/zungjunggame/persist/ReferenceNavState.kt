/*
 * Holds the position in the reference catalog: section, page, both scroll offsets and drawer
 * state.
 */
package valtaren.zungjunggame.persist

import valtaren.zungjunggame.render.reference.ReferenceCatalog

data class ReferenceNavState(
    val section: ReferenceCatalog.Section,
    val pageId: String,
    val tocScrollY: Float = 0f,
    val contentScrollY: Float = 0f,
    val drawerOpen: Boolean = false,
)
