package valtaren.zungjunggame.features.auth

import valtaren.zungjunggame.ui.stack.StackState

/**
 * Alias 모달 제어. 로그인 게이트([Kind.FirstLogin])와 닉네임 변경([Kind.ChangeName]) 카드를
 * 종류별로 열고 닫고 입력을 읽는다.
 */
interface AliasPrompt {
    enum class Kind {
        /** 로그인 게이트. */
        FirstLogin,

        /** 닉네임 변경. */
        ChangeName;

        /** 이 카드가 쓰는 route id. */
        val routeId: String
            get() = when (this) {
                // These strings must match the route ids registered in AliasCardFeature.
                FirstLogin -> "first_login_alias"
                ChangeName -> "change_display_name"
            }
    }

    /** [kind] 로 열리되 입력이 [seed]로 채워진다. */
    fun show(kind: Kind, seed: String)

    /** [kind] 카드를 닫는다. */
    fun hide(kind: Kind)

    /** [kind] 카드가 떠 있다. */
    fun isOpen(kind: Kind): Boolean

    /** [kind] 카드가 처리 중이다. */
    fun isBusy(kind: Kind): Boolean

    /** [kind] 카드의 현재 입력문자열. */
    fun text(kind: Kind): String

    /** [kind] 카드에 오류 메시지를 표시한다. */
    fun setError(kind: Kind, message: String)

    /** [kind] 카드의 처리 중 여부를 설정한다. */
    fun setBusy(kind: Kind, busy: Boolean)

    /** 방금 restore 된 [state] 를 보정한다. 기본은 그대로 돌려준다. */
    fun restoredStack(state: StackState): StackState = state
}
