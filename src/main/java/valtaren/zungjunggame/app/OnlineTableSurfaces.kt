package valtaren.zungjunggame.app

import valtaren.zungjunggame.online.OnlineTablePort
import valtaren.zungjunggame.ui.stack.OnlineTab

/**
 * Shows and dismisses the online table, returning to the hub tab the table was raised from.
 */
class OnlineTableSurfaces(
    private val transitions: () -> ScreenTransitions,
    private val selectHubTab: (OnlineTab) -> Unit,
) : OnlineTablePort {
    override fun tableJoined(origin: OnlineTab) {
        // Raise the table, remembering the hub tab it came from.
        transitions().onlineTable(origin)
    }

    override fun tableExited() {
        // Hand back to the hub tab the table was raised from, if any.
        val transitions = transitions()
        // The origin is read before dismissTable, which may clear it.
        val origin = transitions.tableOrigin()
        transitions.dismissTable()
        // No hub tab is selected when the table had no recorded origin.
        if (origin != null) selectHubTab(origin)
    }
}
