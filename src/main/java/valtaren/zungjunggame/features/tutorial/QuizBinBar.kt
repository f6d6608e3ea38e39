/*
 * Divides contentW evenly among the bins with Fonts.px(10f) gaps, from left to right, registering
 * each rectangle under its bin id before drawing the localized label. For example, 3 bins,
 * contentW 320 and a gap of 10 give buttons 100 wide at left, left+110 and left+220.
 */
package valtaren.zungjunggame.features.tutorial

import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import valtaren.zungjunggame.i18n.L10n
import valtaren.zungjunggame.render.fonts.Fonts
import valtaren.zungjunggame.tutorial.QuizBin

/** Route-to-bin buttons drawn with [QuizTableChip]. */
object QuizBinBar {
    fun draw(
        batch: SpriteBatch,
        px: Texture,
        bins: List<QuizBin>,
        left: Float,
        bottom: Float,
        contentW: Float,
        btnH: Float,
        pointerX: Float,
        pointerY: Float,
        hits: QuizHitRegistrar,
    ) {
        if (bins.isEmpty()) return
        val g = Fonts.px(10f)
        val n = bins.size
        val btnW = (contentW - g * (n - 1)) / n.toFloat()
        var x = left
        for ((binId, labelKey) in bins) {
            hits.add(QuizControlKind.Bin, binId, x, bottom, btnW, btnH)
            QuizTableChip.draw(batch, px, L10n.get(labelKey), x, bottom, btnW, btnH, pointerX, pointerY, primary = false)
            x += btnW + g
        }
    }
}
