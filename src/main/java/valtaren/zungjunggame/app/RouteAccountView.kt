/*
 * Implements AccountController.View by forwarding each call to one of several backends. The alias
 * prompt handles the FirstLogin and ChangeName kinds. The router holds the starting_level,
 * match_history and leaderboard modals. The optional starting-level overlay and game menu handle
 * the rest. The router is fetched fresh through its function on every use. While that function
 * returns null, modal checks report closed and pushes and removals do nothing. Showing and hiding
 * presence go to the supplied callbacks.
 */
package valtaren.zungjunggame.app

import valtaren.zungjunggame.features.auth.AliasPrompt
import valtaren.zungjunggame.features.auth.StartingLevelOverlay
import valtaren.zungjunggame.online.AccountController
import valtaren.zungjunggame.session.hosts.FreePlayMenuPort
import valtaren.zungjunggame.ui.stack.Route
import valtaren.zungjunggame.ui.stack.Router

/**
 * Adapts the route stack and the alias prompt to [AccountController.View].
 */
internal class RouteAccountView(
    private val router: () -> Router?,
    private val aliasPrompt: AliasPrompt,
    private val startingLevelOverlay: StartingLevelOverlay? = null,
    private val gameMenu: FreePlayMenuPort? = null,
    private val presentOnline: () -> Unit,
    private val dismissOnline: () -> Unit,
    private val entrySurfaceFree: () -> Boolean = { true }
) : AccountController.View {

    private fun isOpen(id: String): Boolean = router()?.isOpen(Route.Modal(id).key) ?: false

    private fun push(id: String) {
        val router = router() ?: return
        // Checking first keeps a repeated push from stacking a duplicate of the same modal.
        if (!router.isOpen(Route.Modal(id).key)) router.push(Route.Modal(id))
    }

    private fun remove(id: String) {
        router()?.remove(Route.Modal(id).key)
    }

    override fun hideMenu() {
        gameMenu?.hide()
    }

    // Without a supplied check this is always true.
    override val isEntrySurfaceFree: Boolean get() = entrySurfaceFree()

    override fun showPresence() = presentOnline()

    override fun hidePresence() {
        dismissOnline()
        // Besides the dismiss callback, these two online modals are removed wherever they sit in
        // the stack.
        remove("match_history")
        remove("leaderboard")
    }

    override val isFirstLoginAliasVisible: Boolean get() = aliasPrompt.isOpen(AliasPrompt.Kind.FirstLogin)

    override val isFirstLoginAliasBusy: Boolean get() = aliasPrompt.isBusy(AliasPrompt.Kind.FirstLogin)

    override val firstLoginAliasText: String get() = aliasPrompt.text(AliasPrompt.Kind.FirstLogin)

    override fun showFirstLoginAlias(displayName: String) =
        aliasPrompt.show(AliasPrompt.Kind.FirstLogin, displayName)

    override fun hideFirstLoginAlias() = aliasPrompt.hide(AliasPrompt.Kind.FirstLogin)

    override fun setFirstLoginAliasBusy(busy: Boolean) =
        aliasPrompt.setBusy(AliasPrompt.Kind.FirstLogin, busy)

    override fun setFirstLoginAliasError(message: String) =
        aliasPrompt.setError(AliasPrompt.Kind.FirstLogin, message)

    override val isAliasEditVisible: Boolean get() = aliasPrompt.isOpen(AliasPrompt.Kind.ChangeName)

    override val isAliasEditBusy: Boolean get() = aliasPrompt.isBusy(AliasPrompt.Kind.ChangeName)

    override val aliasEditText: String get() = aliasPrompt.text(AliasPrompt.Kind.ChangeName)

    override fun showAliasEdit(displayName: String) =
        aliasPrompt.show(AliasPrompt.Kind.ChangeName, displayName)

    override fun cancelAliasEdit() = aliasPrompt.hide(AliasPrompt.Kind.ChangeName)

    override fun setAliasEditBusy(busy: Boolean) =
        aliasPrompt.setBusy(AliasPrompt.Kind.ChangeName, busy)

    override fun setAliasEditError(message: String) =
        aliasPrompt.setError(AliasPrompt.Kind.ChangeName, message)

    override val isStartingLevelVisible: Boolean get() = isOpen("starting_level")

    // With no overlay this is always false, and the busy setter and error setter below do nothing.
    override val isStartingLevelBusy: Boolean get() = startingLevelOverlay?.busy == true

    override fun showStartingLevel() {
        // Returning when the modal is already open means reset only runs on a fresh show, not on
        // repeated calls.
        if (isStartingLevelVisible) return
        startingLevelOverlay?.reset()
        push("starting_level")
    }

    override fun hideStartingLevel() = remove("starting_level")

    override fun setStartingLevelBusy(busy: Boolean) {
        startingLevelOverlay?.busy = busy
    }

    override fun setStartingLevelError(message: String) {
        startingLevelOverlay?.setError(message)
    }
}
