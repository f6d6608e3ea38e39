package valtaren.zungjunggame.features.board

/**
 * Presentation-only status inputs for the board.
 */
public data class BoardRenderInput(
    val showTurnStatus: Boolean = true,
    val decisionSlackMs: Long? = null,
    val decisionBaseMs: Long? = null,
    val statusFeedback: String? = null,
)
