/*
 * Opens the new-game setup through the transitions holder and takes back its draft. The stored
 * card is consumed and the modal removed in one call. The result is null when nothing was stored
 * under the setup route or the card carries no draft.
 */
package valtaren.zungjunggame.app

import valtaren.zungjunggame.engine.GameConfig
import valtaren.zungjunggame.features.local.SetupCardCodec
import valtaren.zungjunggame.features.local.SetupCardState
import valtaren.zungjunggame.session.hosts.FreePlaySetupPort
import valtaren.zungjunggame.ui.RouteUiState
import valtaren.zungjunggame.ui.stack.Route
import valtaren.zungjunggame.ui.stack.Router
import kotlin.jvm.internal.Ref

/**
 * Черновик `GameConfig` из экрана настройки. Открытие — через
 * [ScreenTransitions.openNewGameSetup].
 *
 * [consumeDraft] забирает сохранённое состояние карточки и сам убирает
 * модалку (`Router.remove(setupRoute.key)`).
 */
private class SetupPortImpl(
    private val transitions: Ref.ObjectRef<ScreenTransitions>,
    private val routeUiState: RouteUiState,
    private val setupRoute: Route.Modal,
    private val routerHolder: Array<Router?>,
) : FreePlaySetupPort {

    override fun show() {
        (transitions.element
            ?: throw UninitializedPropertyAccessException("lateinit property transitions has not been initialized"))
            .openNewGameSetup()
    }

    /**
     * The card state is read before the modal is removed. Removal is skipped when the router slot
     * is still empty.
     */
    override fun consumeDraft(): GameConfig? {
        val stored: SetupCardState? = routeUiState.consume(setupRoute.key, SetupCardCodec)
        routerHolder[0]?.remove(setupRoute.key)
        return stored?.draft
    }
}
