package valtaren.zungjunggame.render.ui

/**
 * One player's column in a shared per-hand table: its label and whether
 * it is drawn dimmed.
 */
data class HandsTablePlayer(val label: String, val dim: Boolean = false)
