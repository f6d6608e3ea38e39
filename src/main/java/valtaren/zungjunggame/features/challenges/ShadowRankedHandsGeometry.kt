package valtaren.zungjunggame.features.challenges

import valtaren.zungjunggame.ui.Rect

/** Measured geometry of the ranked-hands shadow panel. */
data class ShadowRankedHandsGeometry(val panel: Rect?)
