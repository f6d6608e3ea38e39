package valtaren.zungjunggame.app

import valtaren.zungjunggame.runtime.RouteController
import valtaren.zungjunggame.ui.stack.OnlineTab
import valtaren.zungjunggame.ui.stack.Route
import valtaren.zungjunggame.ui.stack.StackState

/**
 * Route stack changes for shell screens: layers (drawer / table slot) and modals
 * (floating cards above them).
 */
class ScreenTransitions(private val routes: RouteController) {

    private val rootKey = Route.Screen("root_menu").key
    private val hubKey = Route.Layer("online_hub").key
    private val tableKey = Route.Layer("online_table").key
    private val originArg = "origin"

    fun popToRoot() {
        routes.popTo(rootKey)
    }

    fun pushLayer(route: Route.Layer) {
        routes.pushIfAbsent(route)
    }

    fun localMenu() = pushLayer(Route.Layer("local_menu"))
    fun localBoard() = pushLayer(Route.Layer("local_board"))
    /** Score table card replaces [game_menu]. */
    fun openScoreTable() = routes.replaceMenuCardWith(Route.Modal("score_table"))

    /** New-game setup card replaces [game_menu]. */
    fun openNewGameSetup() = routes.replaceMenuCardWith(Route.Modal("new_game_setup"))

    /** Online hub; drops the table layer and clears online modals. */
    fun onlineHub() {
        // The table goes first so the hub becomes the top layer again.
        routes.remove(tableKey)
        pushLayer(Route.Layer("online_hub"))
        clearOnlineChrome()
    }

    /** Back to root only when the hub is open and the table is not. */
    fun dismissHub() {
        // With the table open, the hub stays under it and this is a no-op.
        if (!routes.stack.contains(hubKey) || routes.stack.contains(tableKey)) return
        popToRoot()
    }

    fun onlineMatchHistory() {
        onlineHub()
        routes.pushIfAbsent(Route.Modal("match_history"))
    }

    fun onlineLeaderboard() {
        onlineHub()
        routes.pushIfAbsent(Route.Modal("leaderboard"))
    }

    /**
     * Unlike the other online modals this does not open the hub first, so it stacks on whatever is
     * on top.
     */
    fun onlineRatingHistory() = routes.pushIfAbsent(Route.Modal("rating_history"))

    fun onlineShadowRankedAttempts() {
        onlineHub()
        routes.pushIfAbsent(Route.Modal("shadow_ranked_attempts"))
    }

    fun onlineNotices() = routes.pushIfAbsent(Route.Modal("notices"))

    /**
     * Table slot above the hub, recording [origin].
     * Uses [routes.popTo] so modals stacked on the hub do not outlive it.
     */
    fun onlineTable(origin: OnlineTab) {
        // pushAboveFloor places the hub as a base for the table when entering the table directly.
        if (!routes.stack.contains(hubKey)) routes.pushAboveFloor(Route.Layer("online_hub"))
        if (!routes.stack.contains(tableKey)) {
            // Popping to the hub drops anything stacked on it, so the table sits right above the
            // hub.
            routes.popTo(hubKey)
            // The origin is stored as the enum name so tableOrigin can map it back.
            routes.push(Route.Layer("online_table", mapOf(originArg to origin.name)))
            // Runs only when the table was newly pushed; reopening an existing table leaves the
            // chrome as is.
            clearOnlineChrome()
        }
    }

    /** Hub tab recorded at [onlineTable] entry. */
    fun tableOrigin(): OnlineTab? {
        val instance = routes.stack.entries.firstOrNull { it.route.key == tableKey } ?: return null
        val name = instance.route.args?.get(originArg) ?: return null
        // An unknown stored name yields null instead of throwing.
        return OnlineTab.entries.firstOrNull { it.name == name }
    }

    fun dismissTable() {
        routes.remove(tableKey)
    }

    /** Strip overlays, the game menu, online modals and the reference card. */
    private fun clearOnlineChrome() {
        hideOverlays()
        hideGameMenu()
        routes.remove(Route.Modal("match_history").key)
        routes.remove(Route.Modal("leaderboard").key)
        routes.remove(Route.Modal("rating_history").key)
        routes.remove(Route.Modal("shadow_ranked_attempts").key)
        routes.remove(Route.Modal("shadow_ranked_hands").key)
        routes.remove(Route.Modal("notices").key)
        routes.remove(Route.Modal("notice_popup").key)
        // Pop rather than remove, following the other reference-card dismissals.
        routes.popIfPresent(Route.Reference(StackState.EMPTY).key)
    }

    /** Raises the reference card, then runs [open]. */
    fun openReference(open: () -> Unit = {}) {
        // The card is raised before open runs, so open can rely on the reference route being on
        // the stack.
        routes.raiseCardOverMenu(Route.Reference(StackState.EMPTY))
        open()
    }

    fun dismissReference() {
        routes.popIfPresent(Route.Reference(StackState.EMPTY).key)
    }

    /** Raises the settings card over the menu. */
    fun openSettings() = routes.raiseCardOverMenu(Route.Modal("settings"))

    fun dismissSettings() {
        routes.popIfPresent(Route.Modal("settings").key)
    }

    /** Raises the language picker over the menu. */
    fun openLanguagePicker() = routes.raiseCardOverMenu(Route.Modal("language_picker"))

    fun dismissLanguagePicker() {
        routes.popIfPresent(Route.Modal("language_picker").key)
    }

    private fun hideGameMenu() = routes.remove(Route.Modal("game_menu").key)

    private fun hideOverlays() {
        routes.remove(Route.Modal("confirm").key)
        routes.remove(Route.Modal("settings").key)
        routes.remove(Route.Modal("language_picker").key)
    }
}
