package valtaren.zungjunggame.session.snapshots

import valtaren.zungjunggame.session.LiveHand
import valtaren.zungjunggame.session.hosts.PlayHost
import valtaren.zungjunggame.session.online.OnlinePlayHost
import valtaren.zungjunggame.ui.stack.SessionKind

/**
 * Все зависимости screen-функции — один объект, одно место проброса.
 */
data class FrameSnapshot(
    val kind: SessionKind,
    val playHost: PlayHost,
    val onlineHost: OnlinePlayHost?,
    val liveHand: LiveHand,
    val boardHosted: Boolean,
)
