/*
 * Measured shell rectangles: gesture body, content space and reserved areas.
 */
package valtaren.zungjunggame.features.tutorial

import valtaren.zungjunggame.ui.Rect

data class TutorialShellGeometry(
    val body: Rect?,
    val content: Rect?,
    val reserved: List<Rect> = emptyList()
)
