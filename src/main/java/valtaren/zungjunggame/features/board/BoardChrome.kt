package valtaren.zungjunggame.features.board

import valtaren.zungjunggame.session.snapshots.SessionSnapshot
import valtaren.zungjunggame.ui.Canvas
import valtaren.zungjunggame.ui.Constraints

/** Draws the board's chrome for a session snapshot. */
fun interface BoardChrome {
    /**
     * boardDrawn tells the chrome whether the board itself was drawn in this pass.
     */
    fun draw(canvas: Canvas, constraints: Constraints, session: SessionSnapshot, boardDrawn: Boolean)
}
