package valtaren.zungjunggame.session.online

import valtaren.zungjunggame.session.table.TableViewState

/**
 * Один кадр презентации: состояние стола, номер руки и переходы,
 * которые к нему привели.
 */
data class PresentationFrame(
    val viewState: TableViewState,
    val handNumber: Int,
    val transitions: List<PresentationTransition>,
)
