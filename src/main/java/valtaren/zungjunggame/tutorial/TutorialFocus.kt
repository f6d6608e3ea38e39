package valtaren.zungjunggame.tutorial

import valtaren.zungjunggame.engine.GameState
import valtaren.zungjunggame.render.table.BoardHighlight

/**
 * 강의 화살표·대사가 가리킬 보드 대상 ([targetId] 해석 규칙은 [TutorialTargets]).
 *
 * [calloutKey] — 이 스텝에만 쓰는 짧은 오버레이 안내. 없으면 장면 본문만.
 * [highlight] — 지정 시 그대로 사용. 없으면 [targetId] + [state]로 자동 결정([resolvedHighlight]).
 */
data class TutorialFocus(
    val targetId: String,
    val calloutKey: String? = null,
    val highlight: BoardHighlight? = null,
) {
    /**
     * A blank targetId or a blank (but non-null) calloutKey fails construction, so a step cannot
     * carry an empty target or callout.
     */
    init {
        require(targetId.isNotBlank()) { "focus targetId blank" }
        if (calloutKey != null) require(calloutKey.isNotBlank()) { "focus calloutKey blank" }
    }

    /** 명시 [highlight] 또는 [targetId]로 유도한 하이라이트. [state] 없으면 타일 id만. */
    fun resolvedHighlight(state: GameState?): BoardHighlight{
        // An explicit highlight always wins over anything derived from targetId.
        highlight?.let { return it }
        // A targetId that parses as a tile points at that tile even when state is null.
        TutorialTargets.parseTile(targetId)?.let { tid -> return BoardHighlight.prompt(intArrayOf(tid)) }
        when (targetId) {
            "wall.live" -> {
                // With no state or no drawn tile the id is -1, which gives no highlight.
                val tid = state?.lastDrawnTile ?: -1
                return if (tid >= 0) BoardHighlight.prompt(intArrayOf(tid)) else BoardHighlight.none
            }
            "river.last" -> {
                val tid = state?.lastDiscarded ?: -1
                // With no discard in the river, pending claims are still denied but nothing is
                // prompted.
                return if (tid >= 0) BoardHighlight.denyPendingAndPromptYou(tid) else BoardHighlight.denyPending()
            }
        }
        return BoardHighlight.none
    }
}
