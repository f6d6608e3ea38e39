package valtaren.zungjunggame.features.board

import valtaren.zungjunggame.platform.SafeArea
import valtaren.zungjunggame.render.table.PlayTableView
import valtaren.zungjunggame.ui.Constraints

/** Produces the board's hit regions + special-gesture rects for the current table state. */
fun interface BoardMeasure {
    /**
     * The table is passed as a resolver so the measure reads the live instance at call time.
     */
    fun measure(
        table: () -> PlayTableView,
        view: BoardView,
        c: Constraints,
        bottomReserve: Float,
        safeInsets: SafeArea.Insets,
    ): BoardMeasurement
}
