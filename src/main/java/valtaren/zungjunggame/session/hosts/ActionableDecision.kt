package valtaren.zungjunggame.session.hosts

import valtaren.zungjunggame.engine.ChoiceList

/**
 * One pending decision the UI can act on; deadlineMs stays null when no deadline applies.
 */
data class ActionableDecision(
    val decisionId: String,
    /** 버리기 대기. */
    val isDiscard: Boolean,
    /** 낚아채기 대기. */
    val isClaim: Boolean,
    /** 패널에서 ACT로 처리하는 보드 핸드 결정. */
    val isActOnHandPanel: Boolean,
    val choices: ChoiceList,
    val deadlineMs: Long? = null,
)
