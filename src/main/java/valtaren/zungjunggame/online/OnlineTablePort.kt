package valtaren.zungjunggame.online

import valtaren.zungjunggame.ui.stack.OnlineTab

/**
 * Notifications about the online table the user sits at.
 */
interface OnlineTablePort {
    /** A table was entered; [origin] is the online tab the user came from. */
    fun tableJoined(origin: OnlineTab)

    /** The user left the current table. */
    fun tableExited()
}
