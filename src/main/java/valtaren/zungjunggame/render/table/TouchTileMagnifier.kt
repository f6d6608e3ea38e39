/*
 * Draws a touch readout for a hand tile: an enlarged copy of the tile face with a glow behind it,
 * placed above the touch anchor, and above that a row of the waits for discarding it. Each wait is
 * a tile face with an `×n` unseen count and a score above it. `draw` first works out the vertical
 * stack. It then has `WaitRow.fit` shrink the wait row from hand-tile size to the space left above
 * that stack. Last, it clamps one shared centre X so the face and the row stay inside the side
 * margins together. `WaitRow.draw` paints faces, label backdrops and label text in three separate
 * passes over the same column positions.
 */
package valtaren.zungjunggame.render.table

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import valtaren.zungjunggame.engine.DiscardWait
import valtaren.zungjunggame.render.assets.WhitePixel
import valtaren.zungjunggame.render.fonts.Fonts
import valtaren.zungjunggame.render.tiles.TileDrawer
import kotlin.math.max

object TouchTileMagnifier {

    // magnified discard face size relative to a hand tile
    private const val SCALE = 2.15f
    /**
     * Gap between the magnified face, or the anchor when the face is hidden, and the wait row, as
     * a fraction of hand-tile height.
     */
    private const val GAP_ABOVE_ANCHOR = 0.22f
    /**
     * Upper limit on the score font's cap height, as a fraction of a wait face's height;
     * fontScaleFor applies it.
     */
    private const val SCORE_CAP_FRACTION = 0.32f
    /**
     * Vertical gap between the count line and the score line, as a fraction of wait face height.
     */
    private const val GAP_BETWEEN_LABELS = 0.06f
    /**
     * Gap between the top of a wait face and its labels, as a fraction of face height;
     * WaitRow.draw writes the same gap as its 1.1 factor, so the two must change together.
     */
    private const val GAP_ABOVE_WAIT_FACE = 0.10f
    private val WAIT_TEXT_COLOR = Color(1f, 0.94f, 0.72f, 0.98f)
    private val FACE_TINT = Color(1.05f, 1.02f, 0.95f, 1f)
    /**
     * Backdrop padding around each label block, as fractions of wait face height.
     */
    private const val LABEL_BACK_PAD_X = 0.07f
    private const val LABEL_BACK_PAD_Y = 0.04f
    private val WAIT_LABEL_BACK = Color(0.04f, 0.07f, 0.05f, 0.65f)
    /**
     * Lowest scale fit can return; at this floor the row keeps this size even if it then overruns
     * the available space.
     */
    private const val MIN_WAIT_SCALE = 0.05f

    /** Row of waits: each a face with its `×n` unseen count and score above it. */
    private class WaitRow(
        val waits: List<DiscardWait>,
        val faceW: Float,
        val faceH: Float,
        val gap: Float,
        val fontScale: Float,
        val width: Float,
    ) {
        /**
         * Every Y value derives from bottomY, the bottom edge of the faces. The face column spans
         * bottomY to bottomY + faceH, so putting the count baseline at 1.1 × faceH leaves a 0.10 ×
         * faceH gap above the faces.
         */
        fun draw(batch: SpriteBatch, drawer: TileDrawer, cx: Float, bottomY: Float) {
            val unseenFont = Fonts.body
            val scoreFont = Fonts.wallCount
            Fonts.withFaceScale(unseenFont, fontScale) {
                Fonts.withFaceScale(scoreFont, fontScale) {
                    val unseenCap = unseenFont.data.capHeight
                    val scoreCap = scoreFont.data.capHeight
                    val unseenBaseline = bottomY + faceH * 1.1f
                    val unseenTextY = unseenBaseline + unseenCap
                    // The score line sits above the count line, one inter-label gap plus its own
                    // cap height higher. Example: with faceH 40 and caps of 10 and 8, the count
                    // text Y is bottomY + 44 + 10 = bottomY + 54, and the score text Y is bottomY
                    // + 54 + 2.4 + 8 = bottomY + 64.4.
                    val scoreTextY = unseenTextY + faceH * GAP_BETWEEN_LABELS + scoreCap
                    val faceCenterY = bottomY + faceH * 0.5f
                    val padX = faceH * LABEL_BACK_PAD_X
                    val padY = faceH * LABEL_BACK_PAD_Y

                    // Each pass restarts from the row's left edge and steps by faceW + gap, so all
                    // three passes land on the same column centres.
                    var startX = cx - width * 0.5f
                    for (w in waits) {
                        val faceCx = startX + faceW * 0.5f
                        // The tint applies to every face in this pass; it is reset to white
                        // afterwards so the backdrops and later draws are not tinted.
                        batch.setColor(FACE_TINT)
                        drawer.drawOpen(
                            batch, w.component1(), faceCx, faceCenterY, faceW, faceH,
                        )
                        startX += faceW + gap
                    }
                    batch.setColor(Color.WHITE)

                    // Second pass: one translucent backdrop per wait, drawn before any text so the
                    // labels render on top of it. It spans from the count baseline to the score
                    // text Y, padded on every side, and is as wide as that wait's wider label.
                    val pixel = WhitePixel.get()
                    startX = cx - width * 0.5f
                    for (w in waits) {
                        val faceCx = startX + faceW * 0.5f
                        val lblW = labelBlockWidth(unseenFont, scoreFont, w)
                        batch.setColor(WAIT_LABEL_BACK)
                        batch.draw(
                            pixel,
                            faceCx - lblW * 0.5f - padX,
                            unseenBaseline - padY,
                            lblW + padX * 2f,
                            (scoreTextY - unseenBaseline) + padY * 2f,
                        )
                        startX += faceW + gap
                    }
                    batch.setColor(Color.WHITE)

                    startX = cx - width * 0.5f
                    // Third pass: each label is centred on its face column by subtracting half its
                    // measured width.
                    for (w in waits) {
                        val faceCx = startX + faceW * 0.5f
                        val unseenText = countLabel(w)
                        val scoreText = scoreLabel(w)
                        val unseenW = Fonts.textWidth(unseenFont, unseenText)
                        val scoreW = Fonts.textWidth(scoreFont, scoreText)
                        Fonts.drawText(
                            batch, unseenFont, unseenText, faceCx - unseenW * 0.5f, unseenTextY, WAIT_TEXT_COLOR
                        )
                        Fonts.drawText(
                            batch, scoreFont, scoreText, faceCx - scoreW * 0.5f, scoreTextY, WAIT_TEXT_COLOR
                        )
                        startX += faceW + gap
                    }
                }
            }
        }

        /**
         * Called inside draw's withFaceScale blocks, so it measures both labels at the row's font
         * scale.
         */
        private fun labelBlockWidth(unseenFont: BitmapFont, scoreFont: BitmapFont, wait: DiscardWait): Float =
            maxOf(Fonts.textWidth(unseenFont, countLabel(wait)), Fonts.textWidth(scoreFont, scoreLabel(wait)))

        companion object {
            private fun countLabel(wait: DiscardWait): String = "×" + wait.unseen

            private fun scoreLabel(wait: DiscardWait): String = wait.score.toString()

            // Sizes the row from hand-tile dimensions. The caller passes a non-empty list; with
            // zero waits rowWidthFull would be zero and the width ratio would divide by it. The
            // height check uses the font scale at full face size, and the font scale is then
            // worked out again at the shrunk face size.
            fun fit(
                waits: List<DiscardWait>,
                handW: Float,
                handH: Float,
                handGap: Float,
                margin: Float,
                screenW: Float,
                screenH: Float,
                bottomY: Float,
            ): WaitRow {
                val count = waits.size
                // Both cap heights are floored at 1, and widestLabel never returns less than 1, so
                // the divisions in fontScaleFor stay finite.
                val scoreCap = Fonts.wallCount.data.capHeight.coerceAtLeast(1f)
                val unseenCap = Fonts.body.data.capHeight.coerceAtLeast(1f)
                val labelW = widestLabel(waits)
                // space inside the side margins and between bottomY and the top margin
                val availW = (screenW - 2f * margin).coerceAtLeast(1f)
                // The available height runs from the row's bottom edge up to the top margin.
                val availH = (screenH - margin - bottomY).coerceAtLeast(1f)

                // clamp every glyph to 1:1 source size; shrink only to fit the row
                val fitScaleAt = { w: Float, h: Float, xL: Float -> fontScaleFor(w, h, scoreCap, xL) }
                val textBlockAt = { w: Float, h: Float, fS: Float ->
                    (unseenCap + scoreCap) * fS + h * GAP_BETWEEN_LABELS
                }
                val rowHeightAt = { w: Float, h: Float, fS: Float ->
                    textBlockAt(w, h, fS) + h * GAP_ABOVE_WAIT_FACE + h
                }

                val fullScale = fitScaleAt(handW, handH, labelW)
                val rowHeight = rowHeightAt(handW, handH, fullScale)
                // Example: three waits with handW 60 and handGap 4 give 3 × 60 + 2 × 4 = 188. With
                // availW 150 the width ratio is about 0.80. scale takes the smallest of that, the
                // height ratio and 1, so the row never grows past hand size.
                val rowWidthFull = count * handW + (count - 1).coerceAtLeast(0) * handGap
                val scale = minOf(
                    1f, availW / rowWidthFull, availH / rowHeight,
                ).coerceAtLeast(MIN_WAIT_SCALE)

                // Faces and gap shrink by the same factor. width repeats the rowWidthFull formula
                // at the new size, and draw uses it to centre and clamp the row.
                val fw = handW * scale
                val fh = handH * scale
                return WaitRow(
                    waits = waits,
                    faceW = fw,
                    faceH = fh,
                    gap = handGap * scale,
                    fontScale = fitScaleAt(fw, fh, labelW),
                    width = count * fw + (count - 1).coerceAtLeast(0) * handGap * scale,
                )
            }

            // Widest label across all waits, each measured with its own font outside any
            // withFaceScale block; it starts at 1, so it is never zero.
            private fun widestLabel(waits: List<DiscardWait>): Float {
                var w = 1f
                for (item in waits) {
                    w = maxOf(w, Fonts.textWidth(Fonts.body, countLabel(item)))
                    w = maxOf(w, Fonts.textWidth(Fonts.wallCount, scoreLabel(item)))
                }
                return w
            }

            // Example: faceH 80 and scoreCap 20 give byHeight 1.28; faceW 60 with a label 75 wide
            // gives byWidth 0.8; the result is 0.8.
            private fun fontScaleFor(faceW: Float, faceH: Float, scoreCap: Float, labelW: Float): Float {
                val byHeight = faceH * SCORE_CAP_FRACTION / scoreCap
                // keep both unseen×n and score digits inside one face column
                val byWidth = faceW / labelW
                // never stretch glyphs past the standard wall-count source size
                return minOf(1f, byHeight, byWidth)
            }
        }
    }

    fun draw(
        batch: SpriteBatch,
        drawer: TileDrawer,
        tileType: Int,
        anchorX: Float,
        anchorY: Float,
        screenW: Float,
        screenH: Float,
        handW: Float,
        handH: Float,
        handGap: Float,
        waits: List<DiscardWait> = emptyList(),
        showDiscardFace: Boolean = true,
    ) {
        // margin is the screen-edge inset used by every clamp below; the magnified face is SCALE
        // times the hand tile in each direction.
        val margin = Fonts.px(8f)
        val mw = handW * SCALE
        val mh = handH * SCALE
        // small gap so the readout never touches the hand strip
        val gapAboveAnchor = handH * GAP_ABOVE_ANCHOR

        // without the discard face, the wait row sits just above the anchor
        val faceCy: Float
        val rowBottomY: Float
        if (showDiscardFace) {
            // the face follows the anchor but can't run off the top / bottom
            val labelGap = Fonts.px(16f) + mh * 0.12f
            // The face centre sits half a face plus labelGap above the anchor, then is clamped
            // between the bottom and top margins. The upper bound is raised to the lower one when
            // the screen is shorter than the face plus both margins, because coerceIn throws if
            // its maximum is below its minimum.
            faceCy = (anchorY + mh * 0.5f + labelGap).coerceIn(
                mh * 0.5f + margin,
                (screenH - mh * 0.5f - margin).coerceAtLeast(mh * 0.5f + margin),
            )
            // The row starts above the clamped face, not above the anchor, so when the top clamp
            // pushes the face down, the row moves down with it.
            rowBottomY = faceCy + mh * 0.5f + gapAboveAnchor
        } else {
            faceCy = Float.NaN // unused when the face is hidden
            rowBottomY = anchorY + gapAboveAnchor
        }

        // wait row, scaled down from hand size to fit the space above rowBottomY
        val row = if (waits.isEmpty()) {
            null
        } else {
            // Fitted against rowBottomY before the centre X is known. Its width budget is the
            // screen width inside both margins, so whenever the row fits at or above the minimum
            // scale, the side clamp below can hold it.
            WaitRow.fit(
                waits, handW, handH, handGap, margin, screenW, screenH, rowBottomY,
            )
        }

        // Width used for side clamping: the wider of the magnified face and the wait row, or only
        // the row when the face is hidden. It is zero when neither is present, which clamps the
        // anchor to the margins alone.
        val stackW = if (showDiscardFace) {
            max(mw, row?.width ?: 0f)
        } else {
            row?.width ?: 0f
        }
        // clamp the whole readout (face + wait row) against the side edges
        val cx = anchorX.coerceIn(
            stackW * 0.5f + margin,
            (screenW - stackW * 0.5f - margin).coerceAtLeast(stackW * 0.5f + margin),
        )

        if (showDiscardFace) {
            // The glow goes down first so the face drawn over it covers its centre; the batch
            // colour is reset to white after the face so later draws are untinted.
            drawer.drawGlow(
                batch, cx, faceCy, mw, mh, 0f,
                color = Color(1f, 0.92f, 0.45f, 0.55f), expand = 1.65f,
            )
            batch.setColor(1.08f, 1.06f, 0.96f, 1f)
            drawer.drawOpen(
                batch, tileType, cx, faceCy, mw, mh,
            )
            batch.setColor(Color.WHITE)
        }

        // The row is drawn last, at the same centre X as the face.
        row?.draw(batch, drawer, cx, rowBottomY)
    }
}
