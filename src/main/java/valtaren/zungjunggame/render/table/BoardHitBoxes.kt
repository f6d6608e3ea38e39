package valtaren.zungjunggame.render.table

import valtaren.zungjunggame.render.claim.ClaimActionPanel
import valtaren.zungjunggame.render.hint.HintButtonOverlay

/**
 * 盤面（人間の手・鳴き択・ヒントボタン）の当たり判定。
 */
data class BoardHitBoxes(
    val hand: List<HandHit>,
    val claim: List<ClaimActionPanel.ButtonHit>,
    val hint: HintButtonOverlay.Hit?,
)
