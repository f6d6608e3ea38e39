/*
 * Lays out centred rows of quiz action buttons at dockBottom, registering each button's rectangle
 * with hits before QuizTableChip draws it, so every tap area matches its chip. Three layouts cover
 * Back/Try again/Next, Back/Confirm or a lone Confirm, and a lone Back. An empty back label drops
 * the Back button and changes the row's width rules. Only Next and Confirm are drawn as primary.
 */
package valtaren.zungjunggame.features.tutorial

import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import valtaren.zungjunggame.render.fonts.Fonts
import kotlin.math.min

/**
 * Builds post / confirm / back-only action rows for quiz coaches,
 * drawn with [QuizTableChip].
 */
object QuizActionDock {

    /** [Back] · [Try again] · [Next]; [Back] only when its label is non-empty. */
    fun drawPostPass(
        batch: SpriteBatch,
        px: Texture,
        contentLeft: Float,
        contentW: Float,
        dockBottom: Float,
        btnH: Float,
        backLabel: String,
        tryAgainLabel: String,
        nextLabel: String,
        pointerX: Float,
        pointerY: Float,
        hits: QuizHitRegistrar,
    ) {
        val g = Fonts.px(12f)
        val showBack = backLabel.isNotEmpty()
        val n = if (showBack) 3 else 2
        // The width cap is 36% of contentW, clamped between Fonts.px(110f) and Fonts.px(200f);
        // btnW is then shrunk to make n buttons plus the gaps fit, so it can end up below the
        // floor. With px scale 1 and contentW 600, the cap is 200 and the fit is (600-24)/3 = 192.
        val maxBtnW = min(contentW * 0.36f, Fonts.px(200f)).coerceAtLeast(Fonts.px(110f))
        val btnW = min(maxBtnW, (contentW - g * (n - 1)) / n.toFloat())
        // Splits the leftover width evenly on both sides; in the 192 example the row is exactly
        // 600 wide, so x equals contentLeft.
        var x = contentLeft + (contentW - (btnW * n + g * (n - 1))) * 0.5f
        if (showBack) {
            hits.add(QuizControlKind.Back, "back", x, dockBottom, btnW, btnH)
            QuizTableChip.draw(batch, px, backLabel, x, dockBottom, btnW, btnH, pointerX, pointerY, primary = false)
            x += btnW + g
        }
        hits.add(QuizControlKind.TryAgain, "try_again", x, dockBottom, btnW, btnH)
        QuizTableChip.draw(batch, px, tryAgainLabel, x, dockBottom, btnW, btnH, pointerX, pointerY, primary = false)
        x += btnW + g
        hits.add(QuizControlKind.Next, "next", x, dockBottom, btnW, btnH)
        QuizTableChip.draw(batch, px, nextLabel, x, dockBottom, btnW, btnH, pointerX, pointerY, primary = true)
    }

    /** [Back] · [Confirm], or a wider [Confirm] alone when the back label is empty. */
    fun drawConfirm(
        batch: SpriteBatch,
        px: Texture,
        contentLeft: Float,
        contentW: Float,
        dockBottom: Float,
        btnH: Float,
        backLabel: String,
        confirmLabel: String,
        pointerX: Float,
        pointerY: Float,
        hits: QuizHitRegistrar,
    ) {
        val g = Fonts.px(12f)
        if (backLabel.isNotEmpty()) {
            val n = 2
            // With two buttons the caps are wider (42%, clamped 128–220) and then fitted to
            // contentW the same way.
            val maxBtnW = min(contentW * 0.42f, Fonts.px(220f)).coerceAtLeast(Fonts.px(128f))
            val btnW = min(maxBtnW, (contentW - g * (n - 1)) / n.toFloat())
            var x = contentLeft + (contentW - (btnW * n + g * (n - 1))) * 0.5f
            hits.add(QuizControlKind.Back, "back", x, dockBottom, btnW, btnH)
            QuizTableChip.draw(batch, px, backLabel, x, dockBottom, btnW, btnH, pointerX, pointerY, primary = false)
            x += btnW + g
            hits.add(QuizControlKind.Confirm, "confirm", x, dockBottom, btnW, btnH)
            QuizTableChip.draw(batch, px, confirmLabel, x, dockBottom, btnW, btnH, pointerX, pointerY, primary = true)
        } else {
            // A lone Confirm takes its width only from the clamp (55%, 140–280) and is not fitted
            // to contentW.
            val maxBtnW = min(contentW * 0.55f, Fonts.px(280f)).coerceAtLeast(Fonts.px(140f))
            val x = contentLeft + (contentW - maxBtnW) * 0.5f
            hits.add(QuizControlKind.Confirm, "confirm", x, dockBottom, maxBtnW, btnH)
            QuizTableChip.draw(batch, px, confirmLabel, x, dockBottom, maxBtnW, btnH, pointerX, pointerY, primary = true)
        }
    }

    /** [Back] only; nothing when the label is empty. */
    fun drawBackOnly(
        batch: SpriteBatch,
        px: Texture,
        contentLeft: Float,
        contentW: Float,
        dockBottom: Float,
        btnH: Float,
        backLabel: String,
        pointerX: Float,
        pointerY: Float,
        hits: QuizHitRegistrar,
    ) {
        if (backLabel.isEmpty()) return
        // The lone Back is 45% of contentW, clamped between 128 and 220, and centred.
        val maxBtnW = min(contentW * 0.45f, Fonts.px(220f)).coerceAtLeast(Fonts.px(128f))
        val x = contentLeft + (contentW - maxBtnW) * 0.5f
        hits.add(QuizControlKind.Back, "back", x, dockBottom, maxBtnW, btnH)
        QuizTableChip.draw(batch, px, backLabel, x, dockBottom, maxBtnW, btnH, pointerX, pointerY, primary = false)
    }
}
