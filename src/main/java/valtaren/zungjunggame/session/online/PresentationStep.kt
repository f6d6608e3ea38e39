package valtaren.zungjunggame.session.online

import valtaren.zungjunggame.session.table.TableViewState

/** One queued presentation beat: a single visual [transition] plus the view state to show once it lands. */
data class PresentationStep(
    val transition: PresentationTransition,
    val targetState: TableViewState,
)
