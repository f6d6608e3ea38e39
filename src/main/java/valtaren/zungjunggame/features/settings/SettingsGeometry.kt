package valtaren.zungjunggame.features.settings

import valtaren.zungjunggame.ui.Rect

/**
 * The panel's measured geometry, used for hit-testing and for drawing.
 */
data class SettingsGeometry(
    val panel: Rect?,
    val tileLabelsRow: Rect? = null,
    val soundsRow: Rect? = null,
    val volumeTrack: Rect? = null,
    val emailRow: Rect? = null,
    /** The +/- digest-interval control. */
    val digestTrack: Rect? = null,
    val closeButton: Rect? = null,
)
