/*
 * A function object whose invoke forwards the coordinator and account-controller holders to
 * AppGraph.applyFinishedOnlineRating. It keeps no other state.
 */
package valtaren.zungjunggame.app

import valtaren.zungjunggame.online.AccountController
import valtaren.zungjunggame.online.OnlineCoordinator
import kotlin.jvm.internal.Ref

/** Продолжение после завершения рейт-матча (см. [AppGraph.applyFinishedOnlineRating]). */
private class OnlineRatingFinishedAction(
    private val onlineCoordinator: Ref.ObjectRef<OnlineCoordinator>,
    private val accountController: Ref.ObjectRef<AccountController>,
) : () -> Unit {
    override fun invoke() {
        AppGraph.applyFinishedOnlineRating(onlineCoordinator, accountController)
    }
}
