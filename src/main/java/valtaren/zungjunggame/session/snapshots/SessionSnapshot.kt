package valtaren.zungjunggame.session.snapshots

import valtaren.zungjunggame.ui.stack.SessionKind

/**
 * Снимок активной сессии.
 */
data class SessionSnapshot(
    val kind: SessionKind,
    val boardHosted: Boolean,
    val table: TableSnapshot?,
    val hand: HandSnapshot?,
    val onlineTableId: String? = null,
)
