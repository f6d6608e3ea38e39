package valtaren.zungjunggame.features.confirm

import valtaren.zungjunggame.ui.Rect

/**
 * The sheet's geometry for one frame, produced by the component's measure provider: the
 * panel plus the two button targets.
 */
data class ConfirmGeometry(
    val panel: Rect,
    val yes: Rect,
    val no: Rect,
)
