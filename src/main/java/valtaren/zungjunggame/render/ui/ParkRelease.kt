/*
 * Holds a pointer-up result: the consumed flag, an optional hand-end action and detail, and for a
 * park the chrome label and its new offset.
 */
package valtaren.zungjunggame.render.ui

import valtaren.zungjunggame.render.handend.HandEndAction

/**
 * Release outcome from [ParkableChrome.onParkPointerUp][ParkableChrome].
 */
data class ParkRelease(
    val consumed: Boolean = false,
    val handEndAction: HandEndAction? = null,
    val detail: String = "",
    val parkChromeLabel: String? = null,
    val parkX: Float = 0f,
    val parkY: Float = 0f,
) {
    companion object {
        val Consumed = ParkRelease(consumed = true)
        /**
         * Every other field keeps its default, so a tap consumes nothing.
         */
        val Tap = ParkRelease(consumed = false)
    }
}
