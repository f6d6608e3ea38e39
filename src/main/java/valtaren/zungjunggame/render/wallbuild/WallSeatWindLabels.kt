/*
 * Draws a wind label at the middle of each of the four table edges: a gold han glyph stacked above
 * an ivory localized word, or only the word when the font lacks CJK glyphs. East can get a sine
 * pulse. update advances the pulse phase each frame while east is highlighted, and draw reads that
 * phase. draw sizes the glyph against tile height and places each stack around the square's
 * centre, turned by quarter turns. reset zeroes the phase so a new highlight starts at scale 1.
 */
package valtaren.zungjunggame.render.wallbuild

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import valtaren.zungjunggame.i18n.L10n
import valtaren.zungjunggame.render.fonts.Fonts
import kotlin.math.cos
import kotlin.math.sin

/**
 * 테이블 가장자리 중앙에 표시하는 좌석 바람 라벨(東/南/西/北).
 *
 * 동 강조 시 **동만 은은한 펄스**.
 */
class WallSeatWindLabels {

    /**
     * Radians, kept in [0, 2π) by update; only east's scale reads it.
     */
    private var eastPulsePhase = 0f
    private val ivory = Color(0.96f, 0.94f, 0.88f, 1f)
    private val gold = Color(1f, 0.92f, 0.45f, 1f)

    fun reset() {
        eastPulsePhase = 0f
    }

    fun update(dtSec: Float, highlightEast: Boolean) {
        // A zero or negative step leaves the phase untouched.
        if (dtSec <= 0f) return
        if (highlightEast) {
            // A 1.1 s period adds 2π/1.1 ≈ 5.71 rad per second, about 0.095 per 60 fps frame. The
            // modulo keeps the float small. The phase freezes while east is not highlighted.
            eastPulsePhase = (eastPulsePhase + dtSec * (Math.PI.toFloat() * 2f / PULSE_PERIOD_SEC)) % (Math.PI.toFloat() * 2f)
        }
    }

    /**
     * @param inwardShiftPx 테이블 중심 쪽으로 추가 이동(px).
     * @param rotationTurns 회전 단위(1=90°). 중심 기준 좌석 슬롯도 함께 회전.
     * @param dimOthers `true`면 동 강조 시 나머지 좌석을 흐리게 표시, 동만 선명.
     *  `false`면 모두 풀 알파.
     */
    fun draw(
        batch: SpriteBatch,
        squareLeft: Float,
        squareBottom: Float,
        squareSide: Float,
        tableMm: Float,
        tileMm: Float,
        highlightEast: Boolean,
        alpha: Float,
        inwardShiftPx: Float = 0f,
        rotationTurns: Float = 0f,
        dimOthers: Boolean = true,
    ) {
        // Below 8 px per side nothing is drawn.
        if (squareSide < 8f) return
        Fonts.ensureFallback()
        val showHan = Fonts.cjkCapable
        // 좌석 한자 4글자 글리프 워밍.
        if (showHan) Fonts.warmGlyphs("$SEAT_WIND_HAN")
        val hanFont = Fonts.display
        val enFont = Fonts.button
        // The floor keeps pixels-per-millimetre positive for a negative table size.
        val pxPerMm = (squareSide / tableMm).coerceAtLeast(1e-4f)
        val tileH = tileMm * pxPerMm
        val hanNativeH = if (showHan) {
            measureMixedH(hanFont, "東", 1f).coerceAtLeast(1f)
        } else 1f
        // The target height is 1.35 tile heights, so a 20 px tile gives 27 px, bounded by
        // Fonts.px(52) above and Fonts.px(22) below.
        val maxHanH = minOf(tileH * 1.35f, Fonts.px(52f)).coerceAtLeast(Fonts.px(22f))
        // Only shrinks, never enlarges. With a native height of 60 and a maximum of 27, the scale
        // is 0.45.
        val hanScale = if (showHan) minOf(1f, maxHanH / hanNativeH) else 1f
        val enScale = 1f
        val gap = if (showHan) Fonts.px(12f) else 0f
        // East's scale swings between 0.9 and 1.1.
        val eastPulse = if (highlightEast) 1f + 0.10f * sin(eastPulsePhase) else 1f

        data class Seat(val side: Int, val han: String, val enKey: String)

        val seats = listOf(
            Seat(0, "東", "wind.east"),
            Seat(1, "南", "wind.south"),
            Seat(2, "西", "wind.west"),
            Seat(3, "北", "wind.north"),
        )
        for (s in seats) {
            val side = s.side
            val han = s.han
            val enKey = s.enKey
            // 동(side=0)은 항상 풀 알파. 나머지 좌석만 0.28 로 페이드.
            val isEast = (side == 0)
            val dim = if (highlightEast && dimOthers && !isEast) 0.28f else 1f
            // 펄스는 동만 (다른 좌석엔 미적용)
            val pulse = if (highlightEast && isEast) eastPulse else 1f
            val hs = hanScale * pulse
            val es = enScale * pulse
            val hanA = Color(gold.r, gold.g, gold.b, alpha * dim)
            val enA = Color(ivory.r, ivory.g, ivory.b, 0.95f * alpha * dim)

            val en = L10n.get(enKey)
            /**
             * Unpulsed sizes decide placement, so the stack's centre stays fixed while the drawn
             * size below pulses around it.
             */
            val hanW0 = if (showHan) measureMixedW(hanFont, han, hanScale) else 0f
            val hanH0 = if (showHan) measureMixedH(hanFont, han, hanScale) else 0f
            val enW0 = measureMixedW(enFont, en, enScale)
            val enH0 = measureMixedH(enFont, en, enScale)
            val maxW = maxOf(hanW0, enW0)
            val hSum = if (showHan) (hanH0 + gap + enH0) else enH0

            val inward = inwardShiftPx.coerceAtLeast(0f)
            val labelCenter = tableEdgeLabelCenter(
                squareLeft, squareBottom, squareSide, side, maxW, hSum,
                inward, rotationTurns,
            )

            val hanW = if (showHan) measureMixedW(hanFont, han, hs) else 0f
            val hanH = if (showHan) measureMixedH(hanFont, han, hs) else 0f
            val enW = measureMixedW(enFont, en, es)
            val enH = measureMixedH(enFont, en, es)
            val scHan = if (showHan) (hanH + gap + enH) else enH
            /**
             * drawText takes a baseline, so the stack starts half its pulsed height above the
             * centre. The word goes below the glyph by hanH plus gap.
             */
            val topY = labelCenter.second + scHan * 0.5f

            if (showHan) {
                drawScaledMixed(batch, hanFont, han, labelCenter.first - hanW * 0.5f, topY, hs, hanA)
            }
            drawScaledMixed(
                batch, enFont, en,
                labelCenter.first - enW * 0.5f,
                if (showHan) (topY - hanH - gap) else topY,
                es, enA,
            )
        }
    }

    private fun tableEdgeLabelCenter(
        squareLeft: Float,
        squareBottom: Float,
        squareSide: Float,
        side: Int,
        stackW: Float,
        stackH: Float,
        inwardShiftPx: Float = 0f,
        rotationTurns: Float = 0f,
    ): Pair<Float, Float> {
        val midX = squareLeft + squareSide * 0.5f
        val midY = squareBottom + squareSide * 0.5f
        val half = squareSide * 0.5f
        val border = Fonts.px(2.5f).coerceAtLeast(1.5f)
        val insetFromEdge = Fonts.px(6f) + border + inwardShiftPx
        // These are the offsets from centre to each edge label: half the side, minus the border
        // inset, minus half the label's extent on that axis. If the label is too large, the offset
        // collapses to 0 and the label lands at the centre.
        val rx = (half - insetFromEdge - stackW * 0.5f).coerceAtLeast(0f)
        val ry = (half - insetFromEdge - stackH * 0.5f).coerceAtLeast(0f)
        // Quarter turns rotate every seat together. With rotationTurns 1, east moves from the
        // bottom edge to the right edge. Fractional values place labels on the ellipse between
        // edges.
        val ang = homeAngleRad(side) + rotationTurns * (Math.PI.toFloat() * 0.5f)
        val cx = midX + rx * cos(ang)
        val cy = midY + ry * sin(ang)
        return cx to cy
    }

    private fun homeAngleRad(side: Int): Float {
        val s = side and 3
        // The mask wraps any side into 0–3. Side 0 maps to −π/2 (bottom), 1 to 0 (right), 2 to π/2
        // (top) and 3 to π (left).
        return s * (Math.PI.toFloat() * 0.5f) - Math.PI.toFloat() * 0.5f
    }

    /**
     * Measuring inside withFaceScale makes the width reflect the requested scale.
     */
    private fun measureMixedW(font: BitmapFont, text: String, scale: Float): Float =
        Fonts.withFaceScale(font, scale) { Fonts.textWidth(font, text) }

    private fun measureMixedH(font: BitmapFont, text: String, scale: Float): Float =
        Fonts.withFaceScale(font, scale) { Fonts.textHeight(font, text) }

    private fun drawScaledMixed(
        batch: SpriteBatch, font: BitmapFont, text: String, x: Float, baselineY: Float, scale: Float, color: Color,
    ) {
        Fonts.withFaceScale(font, scale) {
            Fonts.drawText(batch, font, text, x, baselineY, color)
        }
    }

    companion object {
        /**
         * Seconds for one full east pulse cycle.
         */
        private const val PULSE_PERIOD_SEC = 1.1f
        // 좌석 바람 한자.
        private const val SEAT_WIND_HAN = "東南西北"
    }
}
