/*
 * Opens the score table through the transitions holder and closes it by removing its modal from
 * the router slot. Closing does nothing when the router slot is empty.
 */
package valtaren.zungjunggame.app

import valtaren.zungjunggame.session.hosts.FreePlayScoreTablePort
import valtaren.zungjunggame.ui.stack.Route
import valtaren.zungjunggame.ui.stack.Router
import kotlin.jvm.internal.Ref

/**
 * Таблица счёта. Открытие — через [ScreenTransitions]; закрытие — удалением
 * модалки по `route.key`.
 */
private class ScoreTablePortImpl(
    private val transitions: Ref.ObjectRef<ScreenTransitions>,
    private val routerHolder: Array<Router?>,
    private val scoreTableRoute: Route.Modal,
) : FreePlayScoreTablePort {
    /**
     * Calling show before the transitions holder is filled throws.
     */
    override fun show() {
        (transitions.element
            ?: throw UninitializedPropertyAccessException("lateinit property transitions has not been initialized"))
            .openScoreTable()
    }

    override fun hide() {
        routerHolder[0]?.remove(scoreTableRoute.key)
    }
}
