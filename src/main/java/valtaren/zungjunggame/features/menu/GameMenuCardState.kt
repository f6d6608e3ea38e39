/*
 * Holds the menu card's scroll offset and account dropdown state.
 */
package valtaren.zungjunggame.features.menu

data class GameMenuCardState(
    val scrollOffset: Float,
    val accountDropdownOpen: Boolean,
)
