/*
 * Persisted shell UI state: drawer open by default, tab centred.
 */
package valtaren.zungjunggame.features.tutorial

data class TutorialShellState(
    val tocScrollY: Float = 0f,
    val drawerOpen: Boolean = true,
    val pullTabYFrac: Float = 0.5f
)
