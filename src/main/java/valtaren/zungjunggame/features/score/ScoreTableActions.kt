/*
 * Maps score table modal events to intents: a closing verdict becomes DISMISS, which toIntent
 * turns into Back like an outside tap, while back gives DismissScoreTable.
 */
package valtaren.zungjunggame.features.score

import valtaren.zungjunggame.input.Intent
import valtaren.zungjunggame.runtime.RouteActions
import valtaren.zungjunggame.ui.ComponentAction
import valtaren.zungjunggame.ui.ModalVerdict
import valtaren.zungjunggame.ui.stack.Route

/**
 * 格局明细弹窗的 [RouteActions]。
 */
object ScoreTableActions : RouteActions {
    const val DISMISS = "scoreTable.dismiss"

    fun actionFor(verdict: ModalVerdict): ComponentAction? =
        if (verdict.close) ComponentAction(DISMISS) else null

    /**
     * Any other action id yields null.
     */
    override fun toIntent(
        route: Route,
        action: ComponentAction,
    ): Intent? = if (action.id == DISMISS) Intent.Back else null

    override fun outside(): Intent = Intent.Back

    override fun back(route: Route): Intent = Intent.DismissScoreTable
}
