package valtaren.zungjunggame.tutorial

import valtaren.zungjunggame.engine.ChoiceKind

/**
 * 엔진 대기([waitKind])와 스텝의 [calloutKey]·[targetId]로 **지금** 가리킬 대상을 고른다.
 *
 * 입력 규칙:
 * 1. 엔진 대기가 버림이 아닌 [ChoiceKind]면 해당 claim 버튼.
 * 2. [calloutKey]와 [targetId]가 둘 다 비어 있지 않으면 그 타깃.
 * 3. 그 밖에는 손 패 안내.
 */
object TutorialLiveFocus {

    /** [resolve]의 결과. */
    sealed class Park {
        data object None : Park()
        data class ClaimButton(val kind: ChoiceKind, val payload: Int?) : Park()
        data class Target(val targetId: String) : Park()
        data object HandPrompt : Park()
    }

    fun resolve(
        targetId: String?,
        calloutKey: String?,
        waitKind: ChoiceKind?,
        waitPayload: Int? = null,
    ): Park = when {
        // Any engine wait other than Discard takes priority over the step's own target.
        waitKind != null && waitKind != ChoiceKind.Discard ->
            Park.ClaimButton(waitKind, waitPayload)
        // A target is used only when a callout accompanies it; a target with no callout falls back
        // to the hand prompt.
        !calloutKey.isNullOrEmpty() && !targetId.isNullOrEmpty() ->
            Park.Target(targetId)
        else -> Park.HandPrompt
    }
}
