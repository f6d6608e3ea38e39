/*
 * Only free play may persist. Online always allows the score table, and free play only while a
 * hand is active.
 */
package valtaren.zungjunggame.session

import valtaren.zungjunggame.ui.stack.SessionKind

fun SessionKind.allowsFreePlayPersist(): Boolean =
    this == SessionKind.FreePlay

fun SessionKind.allowsScoreTable(liveHandActive: Boolean): Boolean =
    when (this) {
        SessionKind.FreePlay -> liveHandActive
        SessionKind.Online -> true
        else -> false
    }
