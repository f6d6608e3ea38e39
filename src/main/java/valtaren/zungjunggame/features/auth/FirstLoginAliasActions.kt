package valtaren.zungjunggame.features.auth

import valtaren.zungjunggame.input.Intent
import valtaren.zungjunggame.runtime.RouteActions
import valtaren.zungjunggame.ui.ComponentAction
import valtaren.zungjunggame.ui.stack.Route

/**
 * 로그인 게이트 Alias 카드의 action 매핑.
 *  - submit: alias 제출.
 *  - back: 뒤로 (back 키도 동일). 카드 바깥 클릭은 [RouteActions] 기본 처리.
 */
object FirstLoginAliasActions : RouteActions {
    /**
     * Only back is overridden here, so an outside click falls to the RouteActions default, unlike
     * the name change card.
     */
    override fun back(route: Route): Intent = Intent.FirstLoginBack
    override fun toIntent(
        route: Route,
        action: ComponentAction,
    ): Intent? = when (action.id) {
        AliasCardActionIds.SUBMIT -> Intent.FirstLoginSubmit
        AliasCardActionIds.BACK -> Intent.FirstLoginBack
        else -> null
    }
}
