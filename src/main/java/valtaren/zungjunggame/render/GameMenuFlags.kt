package valtaren.zungjunggame.render

/**
 * Flags that decide whether the in-session menu should list the score
 * table and the forfeit action.
 */
data class GameMenuFlags(
    val showScoreTable: Boolean,
    val showForfeit: Boolean,
)
