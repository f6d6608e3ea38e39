package valtaren.zungjunggame.features.board

import valtaren.zungjunggame.render.table.TableRenderInputs
import valtaren.zungjunggame.session.snapshots.SessionSnapshot

/**
 * The inputs the board is measured and rendered from.
 */
public data class BoardView(
    val session: SessionSnapshot,
    val renderInput: BoardRenderInput,
    val inputs: TableRenderInputs,
)
