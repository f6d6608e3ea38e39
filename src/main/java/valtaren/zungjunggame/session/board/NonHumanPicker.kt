package valtaren.zungjunggame.session.board

import valtaren.zungjunggame.engine.GameState

/**
 * The one thing [NonHumanTurnStepper] can't own: SELECTING the wrapped part's
 * next engine Choice. The stepper never reads which seats a picker drives.
 *
 * [applyOne] mutates [GameState] in place.
 */
fun interface NonHumanPicker {
    /** Apply the wrapped part's next legal Choice for [state]. @return applied. */
    fun applyOne(state: GameState): Boolean
}
