package valtaren.zungjunggame.features.online.hub

import valtaren.zungjunggame.engine.GameConfig
import valtaren.zungjunggame.ui.stack.OnlineTab
import kotlin.NoWhenBranchMatchedException

/**
 * 온라인 허브 네비게이션 상태.
 *
 * - [tab]: 현재 탭.
 * - [liveScroll] 등 [tab]별 스크롤 오프셋: 탭을 오가도 각자의 위치 보존.
 * - [draft]: 선택 중이던 설정 — 없으면 null.
 */
data class OnlineHubState(
    val tab: OnlineTab,
    val liveScroll: Float = 0f,
    val shadowScroll: Float = 0f,
    val draft: GameConfig? = null,
) {
    /**
     * The when has no else branch, so adding a tab to OnlineTab fails to compile here until its
     * scroll field is mapped.
     */
    fun scrollFor(tab: OnlineTab): Float = when (tab) {
        OnlineTab.Live -> liveScroll
        OnlineTab.ShadowRanked -> shadowScroll
    }

    /**
     * Only the given tab's offset changes; the other tab's offset and the draft are carried over
     * by copy.
     */
    fun withScroll(tab: OnlineTab, offset: Float): OnlineHubState = when (tab) {
        OnlineTab.Live -> copy(liveScroll = offset)
        OnlineTab.ShadowRanked -> copy(shadowScroll = offset)
    }
}
