@file:JvmName("OnlineHubComponentKt")

package valtaren.zungjunggame.features.online.hub

import valtaren.zungjunggame.online.DEFAULT_SHADOW_RANKED_DRAFT
import valtaren.zungjunggame.ui.ComponentAction
import valtaren.zungjunggame.ui.RouteUiActions

/**
 * A Ranked draft edit written into the route state, or null if [verdict] is not one. Without a
 * draft yet, the edit starts from the default Shadow Ranked draft.
 */
internal fun draftEdit(verdict: HubVerdict, current: OnlineHubState): ComponentAction? {
    // Editing before any draft exists creates one; for example SetRoundsTwo on a null draft stores
    // the default draft with rounds set to 2.
    val draft = current.draft ?: DEFAULT_SHADOW_RANKED_DRAFT
    val updated = when (verdict) {
        HubVerdict.SetRoundsOne -> draft.copy(rounds = 1)
        HubVerdict.SetRoundsTwo -> draft.copy(rounds = 2)
        HubVerdict.ToggleChicken -> draft.copy(allowChickenHands = !draft.allowChickenHands)
        else -> return null
    }
    return RouteUiActions.write(OnlineHubCodec, current.copy(draft = updated))
}

internal fun primaryActionFor(
    view: OnlineHubView,
): LiveTabPanel.PrimaryAction = LiveTabPanel.resolvePrimaryAction(
    searching = view.searching,
    seated = view.seatedAt != null,
    reserved = view.reserved,
    draining = view.snapshot?.serverShutdown != null,
    storedTableId = view.storedTableId,
)

/**
 * The Hub's account control action, selected from the current sign-in state; null once signed in.
 */
internal fun accountActionId(view: OnlineHubView): String? = when {
    // Signing in removes the control's action, so the layout then adds no hit region for it.
    view.signedInLabel != null -> null
    view.signingIn -> "onlineHub.primary.cancelSignIn"
    else -> "onlineHub.primary.signIn"
}
