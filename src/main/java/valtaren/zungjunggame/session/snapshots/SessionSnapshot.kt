package valtaren.zungjunggame.session.snapshots

import valtaren.zungjunggame.ui.stack.SessionKind

/**
 * Снимок активной сессии.
 */
internal data class SessionSnapshot(
    val kind: SessionKind,
    val boardHosted: Boolean,
    val table: TableSnapshot?,
    val hand: HandSnapshot?,
    val onlineTableId: String? = null,
)
