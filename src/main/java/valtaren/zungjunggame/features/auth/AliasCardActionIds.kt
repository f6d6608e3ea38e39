package valtaren.zungjunggame.features.auth

import valtaren.zungjunggame.ui.ComponentAction
import valtaren.zungjunggame.ui.ModalVerdict

/**
 * Alias 카드의 verdict 문자열("submit"/"back")을 안정적인 action id 로 바꾼다.
 * 실제 Intent 변환은 route 별 [FirstLoginAliasActions] / [ChangeDisplayNameActions] 가 맡는다.
 */
internal object AliasCardActionIds {
    /**
     * Both route action tables match on these exact strings, so renaming one here without updating
     * those tables leaves the action unmapped.
     */
    const val SUBMIT = "aliasCard.submit"
    const val BACK = "aliasCard.back"

    /** verdict 문자열 → ComponentAction. 매칭 안 되는 verdict 는 null. */
    fun actionFor(verdict: ModalVerdict): ComponentAction? = when (verdict.selectedId) {
        "submit" -> ComponentAction(SUBMIT)
        "back" -> ComponentAction(BACK)
        else -> null
    }
}
