/*
 * Holds an optional rectangle for the hint button's hit area.
 */
package valtaren.zungjunggame.render.hint

import valtaren.zungjunggame.ui.Rect

data class HintButtonGeometry(
    val hit: Rect?,
)
