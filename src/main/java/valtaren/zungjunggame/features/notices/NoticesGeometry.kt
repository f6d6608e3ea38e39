package valtaren.zungjunggame.features.notices

import valtaren.zungjunggame.ui.Rect

/** Panel bounds of the notices overlay. */
data class NoticesGeometry(val panel: Rect?)
