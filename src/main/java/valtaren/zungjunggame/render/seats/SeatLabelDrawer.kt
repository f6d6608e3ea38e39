package valtaren.zungjunggame.render.seats

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.math.Matrix4
import valtaren.zungjunggame.render.fonts.Fonts
import valtaren.zungjunggame.render.tiles.TileLabels
import valtaren.zungjunggame.render.ui.TextFit
import kotlin.math.max

/**
 * Draws the per-seat name label in the seat's local "bottom" frame: the bottom label
 * is upright near the bottom edge, and each other seat's is rotated so it reads
 * toward its own edge.
 */
class SeatLabelDrawer {

    /**
     * Scratch objects reused on every call so drawing allocates nothing per frame; calls on one
     * instance must not interleave, since they share this state.
     */
    private val glyphLayout: GlyphLayout = GlyphLayout()
    private val textTransform: Matrix4 = Matrix4()
    private val textTransformPrev: Matrix4 = Matrix4()
    private val botNameTint: Color = Color()

    /**
     * Scale boost for the active seat's label.
     * Applied both when drawing and when measuring the active label height.
     */
    var activeScaleBoost: Float = 1.08f

    /**
     * World-px height of the largest label a seat can show (the boosted active
     * wind·name·+score row), after the fit to [handH].
     */
    fun measureActiveLabelHeight(handH: Float): Float {
        // Example: a box of 40 px with boost 1.08 and handH 40 gives a fit of 40 / 43.2 ≈ 0.926,
        // so the result is 1.08 × 40 × 0.926 = 40, exactly handH.
        val boxH = activeLabelBoxHeight()
        return activeScaleBoost * boxH * labelFitScale(boxH, handH, activeScaleBoost)
    }

    /** World-px height of the active label's text box, from the real font metrics. */
    private fun activeLabelBoxHeight(): Float {
        // Name line height (laid out by GlyphLayout); the Han glyph may be taller,
        // so the box is the max of the two.
        glyphLayout.setText(Fonts.labelActive, "East · You · +9999")
        val nameH = glyphLayout.height
        return max(nameH, hanGlyphHeight(nameH))
    }

    /** Native-face height of one seat-wind Han glyph, as drawn by [draw] (0 = no CJK). */
    private fun hanGlyphHeight(nameLineH: Float): Float {
        // The fallback must be loaded before cjkCapable is read, or a CJK-capable setup would
        // report 0 here.
        Fonts.ensureFallback()
        if (!Fonts.cjkCapable) return 0f
        val han = PlayerLabels.windHan(27)
        val scale = hanScaleFor(nameLineH, Fonts.textHeight(Fonts.display, han))
        return Fonts.withFaceScale(Fonts.display, scale) { Fonts.textHeight(Fonts.display, han) }
    }

    /**
     * Draws the seat's label centered in the gutter beside the seat's hand strip
     * (or just below it for the bottom seat).
     *
     * @param batch the batch to draw with
     * @param windTile wind tile id; skipped when negative
     * @param active when true the label is drawn boosted by [activeScaleBoost]
     * @param seat absolute seat
     * @param side seat side (bottom/right/opposite/left)
     * @param screenW width of the table area
     * @param screenH height of the table area
     * @param edgeInset the seat's hand-strip centre distance from its screen edge
     * @param handH height of the seat's hand strip
     * @param tileGap world px kept between the label and the hand strip / screen edge
     * @param seatScores per-seat score array; the seat's score is shown after the name
     * @param humanSeat the human's absolute seat
     * @param safeInset minimum distance from the screen edge
     * @param bottomGap distance the bottom label keeps from the hand strip; defaults to [tileGap]
     */
    fun draw(
        batch: SpriteBatch,
        windTile: Int,
        active: Boolean,
        seat: Int,
        side: SeatSide,
        screenW: Float,
        screenH: Float,
        edgeInset: Float,
        handH: Float,
        tileGap: Float,
        seatScores: IntArray,
        humanSeat: Int,
        safeInset: Float = 0f,
        bottomGap: Float = tileGap,
    ) {
        // A negative wind tile means the seat has no label, so nothing is drawn.
        if (windTile < 0) return
        val font = if (active) Fonts.labelActive else Fonts.label
        val playerName = PlayerLabels.nameForAbsoluteSeat(seat, humanSeat)
        val windName = PlayerLabels.windName(windTile)
        // An out-of-range seat shows a score of 0 rather than throwing.
        val score = if (seat in seatScores.indices) seatScores[seat] else 0
        var runs = measureRuns(font, windTile, windName, playerName, score, PlayerLabels.isBot(seat))
        val outerEdge = safeInset.coerceAtLeast(0f)
        // The scale is always taken from the active label's box, so active and inactive labels
        // share one base size and a seat's label does not jump when it becomes active.
        val baseScale = labelFitScale(activeLabelBoxHeight(), handH, activeScaleBoost)
        // Example: edgeInset 60 and handH 40 put the hand face at 40 from the edge. With safeInset
        // 10 the gutter is 30. The face is never nearer the edge than the safe inset, so the
        // gutter is never negative.
        val handFace = (edgeInset - handH * 0.5f).coerceAtLeast(outerEdge)
        val gutter = handFace - outerEdge
        // Side labels are squeezed to fit the gutter between the screen edge and
        // the hand strip; the bottom label is not.
        val labelScale = if (side == SeatSide.Bottom) 1f else {
            gutterFitScale(runs.boxH, baseScale, active, activeScaleBoost, gutter, tileGap)
        }

        if (side == SeatSide.Bottom) {
            // When the bottom label is wider than the screen span, the name is
            // ellipsized so the whole row fits.
            val span = (screenW - 2f * outerEdge).coerceAtLeast(1f)
            val paintedScale = baseScale * if (active) activeScaleBoost else 1f
            // The span is converted into unscaled font units so it can be compared with widths
            // measured at scale 1.
            val unscaledSpan = if (paintedScale > 0f) span / paintedScale else span
            if (runs.totalW > unscaledSpan && runs.name.isNotEmpty()) {
                // Only the name shrinks. Example: span 300, totalW 360, nameW 120 leaves the name
                // a budget of 300 − 240 = 60. If the other runs alone are too wide, the budget is
                // 0.
                val budget = (unscaledSpan - (runs.totalW - runs.nameW)).coerceAtLeast(0f)
                val fitted = TextFit.ellipsize(font, runs.name, budget)
                if (fitted != runs.name) {
                    // The runs are re-measured so totalW and nameW match the shortened name that
                    // is drawn.
                    runs = measureRuns(font, windTile, windName, fitted, score, PlayerLabels.isBot(seat))
                }
            }
        }

        // The side squeeze multiplies the base fit, and the active boost is applied last. This is
        // the same product gutterFitScale assumes.
        val drawnScale = baseScale * labelScale * if (active) activeScaleBoost else 1f
        val drawnBoxH = runs.boxH * drawnScale
        val lx = 0f
        val ly = labelLocalY(side, handH, tileGap, drawnBoxH, edgeInset, safeInset, bottomGap)
        val (wx, wy) = side.localToWorld(lx, ly, screenW, screenH, edgeInset)
        drawCenteredRotatedLabel(batch, runs, wx, wy, side.labelRotationDeg, drawnScale)
    }

    /**
     * Lays out one seat's label runs: optional Han wind glyph, then tag/wind name + " · ",
     * the player name, and " · " + score. The Han glyph is scaled to [HAN_NAME_RATIO] × the
     * name line height (capped at its native size), then trimmed by [HAN_SIZE_FACTOR].
     */
    private fun measureRuns(
        font: BitmapFont,
        windTile: Int,
        windName: String,
        playerName: String,
        score: Int,
        bot: Boolean,
    ): LabelRuns {
        Fonts.ensureFallback()
        val cjkReady = Fonts.cjkCapable
        val han = if (cjkReady) PlayerLabels.windHan(windTile) else ""
        // The long wind label is used only when it differs from the Han glyph. If there is no Han,
        // it falls back to windName. If a Han exists and no distinct tag does, it is empty.
        val longWind = TileLabels.tagOrNull(windTile)?.takeIf { it.isNotEmpty() && it != han }
            ?: if (han.isEmpty()) windName else ""
        val seatIntro = when {
            longWind.isNotEmpty() -> "$longWind · "
            // With only a Han glyph, the separator still splits it from the name.
            han.isNotEmpty() -> " · "
            else -> ""
        }
        // Zero and negative scores get no sign added: 0 shows "· 0" and −5 shows "· -5". Positive
        // scores get "+".
        val scoreText = (if (score > 0) " · +" else " · ") + score
        glyphLayout.setText(font, seatIntro + playerName + scoreText)
        val nameLineH = glyphLayout.height
        val hanFont = Fonts.display
        // Face scale 0 means no Han run; width, height and gap all stay 0 then.
        val hanScale = hanScaleFor(nameLineH, if (han.isEmpty()) 0f else Fonts.textHeight(hanFont, han))
        val (hanW, hanH) = if (han.isEmpty()) 0f to 0f else Fonts.withFaceScale(hanFont, hanScale) {
            Fonts.textWidth(hanFont, han) to Fonts.textHeight(hanFont, han)
        }
        return LabelRuns(
            font = font,
            hanFont = hanFont,
            han = han,
            hanScale = hanScale,
            hanW = hanW,
            hanH = hanH,
            hanGap = if (han.isNotEmpty() && longWind.isNotEmpty()) Fonts.px(HAN_GAP_PX) else 0f,
            prefix = seatIntro,
            prefixW = Fonts.textWidth(font, seatIntro),
            name = playerName,
            nameW = Fonts.textWidth(font, playerName),
            isBot = bot,
            suffix = scoreText,
            suffixW = Fonts.textWidth(font, scoreText),
            nameH = nameLineH,
        )
    }

    /**
     * Draws the prepared label runs as a single row, centered on (cx, cy), rotated by
     * [rotationDeg] and uniformly scaled by [scale] via [composeCenteredTextTransform].
     * The batch's previous transform is restored afterwards.
     */
    private fun drawCenteredRotatedLabel(
        batch: SpriteBatch,
        runs: LabelRuns,
        cx: Float,
        cy: Float,
        rotationDeg: Float,
        scale: Float = 1f,
    ) {
        // The caller's matrix is saved so it can be put back after drawing; the label transform is
        // composed on top of it.
        textTransformPrev.set(batch.transformMatrix)
        composeCenteredTextTransform(textTransform, textTransformPrev, cx, cy, rotationDeg, scale)
        batch.transformMatrix = textTransform
        // The runs start half the total width left of the origin, so the row is centred on (cx,
        // cy) after the transform.
        var curX = -runs.totalW * 0.5f
        val textY = runs.nameH * 0.5f
        if (runs.han.isNotEmpty()) {
            Fonts.withFaceScale(runs.hanFont, runs.hanScale) {
                Fonts.drawText(batch, runs.hanFont, runs.han, curX, runs.hanH * 0.5f, runs.font.color)
            }
            // The gap is added only when both the Han glyph and a long wind name are present.
            curX += runs.hanW + runs.hanGap
        }
        Fonts.drawText(batch, runs.font, runs.prefix, curX, textY, runs.font.color)
        curX += runs.prefixW
        // Bot names are drawn in a tint derived from the label colour.
        val nameTint = if (runs.isBot) PlayerLabels.botNameTint(runs.font.color, botNameTint) else runs.font.color
        Fonts.drawText(batch, runs.font, runs.name, curX, textY, nameTint)
        curX += runs.nameW
        Fonts.drawText(batch, runs.font, runs.suffix, curX, textY, runs.font.color)
        // The saved transform is restored so later batch draws are not rotated.
        batch.transformMatrix = textTransformPrev
    }

    private class LabelRuns(
        val font: BitmapFont,
        val hanFont: BitmapFont,
        val han: String,
        val hanScale: Float,
        val hanW: Float,
        val hanH: Float,
        val hanGap: Float,
        val prefix: String,
        val prefixW: Float,
        val name: String,
        val nameW: Float,
        val isBot: Boolean,
        val suffix: String,
        val suffixW: Float,
        val nameH: Float,
    ) {
        /** `hanW + hanGap + prefixW + nameW + suffixW` — the run-group width. */
        val totalW: Float get() = hanW + hanGap + prefixW + nameW + suffixW
        /** The taller of the Latin and Han runs; gutter fit squeezes this. */
        val boxH: Float get() = max(nameH, hanH)
    }

    companion object {
        /**
         * The seat-wind Han glyph is scaled to at most HAN_NAME_RATIO × the name line
         * height, then trimmed by HAN_SIZE_FACTOR.
         */
        const val HAN_NAME_RATIO: Float = 1.7f
        /**
         * Example: nameLineH 20 and a native Han height of 50 give min(1, 1.7 × 20 / 50) = 0.68,
         * times 0.8, for a face scale of 0.544.
         */
        const val HAN_SIZE_FACTOR: Float = 0.8f

        /**
         * Scale that keeps the boosted active label box within [handH]; never above 1.
         */
        internal fun labelFitScale(activeBoxH: Float, handH: Float, activeScaleBoost: Float): Float {
            // Non-positive inputs leave the label unscaled rather than dividing by zero.
            if (activeBoxH <= 0f || handH <= 0f || activeScaleBoost <= 0f) return 1f
            return minOf(1f, handH / (activeBoxH * activeScaleBoost))
        }

        /** Gap between the Han glyph and the following text. */
        private const val HAN_GAP_PX: Float = 8f

        internal fun hanScaleFor(nameLineH: Float, hanNativeH: Float): Float {
            // A return of 0 marks "no Han glyph". Callers treat the glyph as empty in that case.
            if (nameLineH <= 0f || hanNativeH <= 0f) return 0f
            return HAN_SIZE_FACTOR * minOf(1f, HAN_NAME_RATIO * nameLineH / hanNativeH)
        }

        /**
         * Squeeze factor for a seat's label run so its peak height ([boxH] × [baseScale],
         * times [activeScaleBoost] when active) fits the seat's gutter minus a [tileGap] on
         * each side. Clamped to [0.1, 1]; 1 when it already fits.
         */
        internal fun gutterFitScale(
            boxH: Float,
            baseScale: Float,
            active: Boolean,
            activeScaleBoost: Float,
            gutter: Float,
            tileGap: Float,
        ): Float {
            if (boxH <= 0f || baseScale <= 0f) return 1f
            val availableGutterH = (gutter - 2f * tileGap).coerceAtLeast(0f)
            val peakH = boxH * baseScale * if (active) activeScaleBoost else 1f
            // Example: peak 50 in a gutter of 30 with tileGap 5 gives 20 / 50 = 0.4. The 0.1 floor
            // keeps the text visible even when the gutter is gone.
            return if (peakH > availableGutterH && peakH > 0f) {
                (availableGutterH / peakH).coerceIn(0.1f, 1f)
            } else {
                1f
            }
        }

        /**
         * Seat-local label Y. The bottom label sits just below its hand strip;
         * side labels centre in the gutter between the screen edge and the hand
         * face, clamped to keep [tileGap] from both.
         */
        internal fun labelLocalY(
            side: SeatSide,
            handH: Float,
            tileGap: Float,
            labelH: Float,
            edgeInset: Float,
            safeInset: Float = 0f,
            bottomGap: Float = tileGap,
        ): Float {
            // The result is negative because local Y grows inward, and the bottom label sits
            // outside its hand strip.
            val gluedToHand = -(handH * 0.5f + bottomGap + labelH * 0.5f)
            if (side == SeatSide.Bottom) return gluedToHand
            val outerEdge = safeInset.coerceAtLeast(0f)
            val handFace = (edgeInset - handH * 0.5f).coerceAtLeast(outerEdge)
            val half = labelH * 0.5f
            val lo = outerEdge + tileGap + half
            val hi = handFace - tileGap - half
            // When the gutter can't hold the label with both gaps, hi wins. The label then keeps
            // tileGap from the hand face and may overrun the edge side.
            val fromEdge = if (hi >= lo) ((outerEdge + handFace) * 0.5f).coerceIn(lo, hi) else hi
            // The result is made relative to the hand-strip centre, which is the seat-local
            // origin.
            return fromEdge - edgeInset
        }

        /**
         * Composes [incoming] with a translation to (cx, cy), a rotation about Z and,
         * when [scale] is not 1, a uniform scale, into [dest].
         */
        internal fun composeCenteredTextTransform(
            dest: Matrix4,
            incoming: Matrix4,
            cx: Float,
            cy: Float,
            rotationDeg: Float,
            scale: Float,
        ) {
            dest.set(incoming)
            dest.translate(cx, cy, 0f)
            // Rotation follows translation, so the glyphs turn about (cx, cy) and not the world
            // origin.
            dest.rotate(0f, 0f, 1f, rotationDeg)
            // Scale comes last, so it acts in the rotated label frame and leaves the centre point
            // where it is.
            if (scale != 1f) dest.scale(scale, scale, 1f)
        }
    }
}
