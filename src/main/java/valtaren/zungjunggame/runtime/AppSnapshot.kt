package valtaren.zungjunggame.runtime

import valtaren.zungjunggame.session.snapshots.SessionSnapshot
import valtaren.zungjunggame.ui.stack.Stack

/**
 * Combined read of the stack state and the game's published [SessionSnapshot].
 */
data class AppSnapshot(
    val stack: Stack,
    val session: SessionSnapshot,
)
