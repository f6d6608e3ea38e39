@file:JvmName("GameMenuFlagsKt")

package valtaren.zungjunggame.render

import valtaren.zungjunggame.session.hosts.MatchPhase

/** Pure presentation rule — see [GameMenuFlags]. */
fun gameMenuFlags(
    boardUp: Boolean,
    onlineTableUp: Boolean,
    phase: MatchPhase,
): GameMenuFlags = GameMenuFlags(
    // Score table is listed whenever a board or an online table is up.
    showScoreTable = boardUp || onlineTableUp,
    // Forfeit is online-only and hidden once the match is over.
    showForfeit = onlineTableUp && !phase.isOver,
)
