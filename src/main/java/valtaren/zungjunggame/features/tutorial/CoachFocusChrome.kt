/*
 * Draws a tutorial focus highlight and its callout bubble as coloured rectangles stretched from
 * the px texture, with the slide frame's Focus and Callout channels supplying alpha and scale.
 * paintDiagramFocus dims the rectangle held in the diagram fields, tints a padded box around the
 * anchor, redraws any focused tile's faces, frames the box in gold, and then places a left-aligned
 * callout beside it. paintLiveFocus draws only a centred callout with a leader line, with no dim
 * and no box. Both skip the callout when the key is null or empty, its alpha is under 0.01, or the
 * localized text is blank.
 */
package valtaren.zungjunggame.features.tutorial

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.utils.Align
import valtaren.zungjunggame.i18n.L10n
import valtaren.zungjunggame.render.fonts.Fonts
import valtaren.zungjunggame.render.ui.UiPlate
import valtaren.zungjunggame.tutorial.TutorialFocus
import valtaren.zungjunggame.tutorial.TutorialTargets
import valtaren.zungjunggame.tutorial.slide.SlideChannel
import valtaren.zungjunggame.tutorial.slide.SlideFrame
import kotlin.math.max

/**
 * Focus box + optional callout as [SpriteBatch] overlays.
 */
class CoachFocusChrome(
    private val callout: CoachCallout = CoachCallout(),
) {
    /**
     * Screen rectangle dimmed by paintDiagramFocus; the caller must set it before painting, and at
     * zero width or height the dim draws nothing.
     */
    var diagramLeft = 0f
    var diagramBottom = 0f
    var diagramW = 0f
    var diagramH = 0f

    internal fun paintDiagramFocus(
        batch: SpriteBatch,
        px: Texture,
        screenW: Float,
        screenH: Float,
        anchor: AnchorRect,
        focus: TutorialFocus,
        slideFrame: SlideFrame,
        tiles: CoachDiagramTiles,
        avoidBottom: Float,
    ) {
        val focusA = slideFrame.alphaOf(SlideChannel.Focus)
        // An almost invisible Focus channel returns before the callout is reached, so the side
        // callout stays hidden even when its own channel is visible.
        if (focusA < 0.01f) return
        val focusSc = slideFrame.scaleOf(SlideChannel.Focus)
        val dim = slideFrame.dimOutsideFocus
        if (dim > 0.01f) {
            // The dim is at most 0.55 opaque; for example, dim 1 and focusA 0.5 give 0.275.
            batch.setColor(0f, 0f, 0f, 0.55f * dim * focusA)
            batch.draw(px, diagramLeft, diagramBottom, diagramW, diagramH)
            batch.setColor(Color.WHITE)
        }
        val pad = Fonts.px(6f)
        val cx = anchor.cx
        val cy = anchor.cy
        // Pads the anchor by pad on each side and scales the result about the anchor centre: a
        // 40x20 anchor with pad 6 gives 52x32 at scale 1 and 26x16 at scale 0.5.
        val hlW = (anchor.w + pad * 2f) * focusSc
        val hlH = (anchor.h + pad * 2f) * focusSc
        val hlLeft = cx - hlW * 0.5f
        val hlBottom = cy - hlH * 0.5f
        batch.setColor(1f, 0.92f, 0.35f, 0.22f * focusA)
        batch.draw(px, hlLeft, hlBottom, hlW, hlH)
        // Tile faces are redrawn after the translucent fill so they sit above the tint and below
        // the frame; non-tile target ids skip this step.
        TutorialTargets.parseTile(focus.targetId)?.let { tiles.redrawFaces(batch, it) }
        UiPlate.drawFrame(
            batch,
            px,
            hlLeft,
            hlBottom,
            hlW,
            hlH,
            CoachPalette.gold.r,
            CoachPalette.gold.g,
            CoachPalette.gold.b,
            0.95f * focusA,
            max(2f, Fonts.px(2.5f)),
        )
        paintBesideCallout(
            batch,
            px,
            screenW,
            screenH,
            anchor,
            focus.calloutKey,
            slideFrame,
            avoidBottom,
        )
    }

    fun paintLiveFocus(
        batch: SpriteBatch,
        px: Texture,
        screenW: Float,
        live: AnchorRect,
        focus: TutorialFocus,
        slideFrame: SlideFrame,
        copyScrimBottom: Float,
        buttonBandTop: Float,
    ) {
        val calloutKey = focus.calloutKey
        // Draws no focus box here; the leader runs from the callout to the live rectangle.
        if (calloutKey.isNullOrEmpty()) return
        val calloutA = slideFrame.alphaOf(SlideChannel.Callout)
        if (calloutA < 0.01f) return
        val text = L10n.get(calloutKey)
        if (text.isBlank()) return
        val layout = callout.layout(text, callout.maxBubbleW(screenW), align = Align.center)
        callout.paintLeader(
            batch,
            px,
            screenW,
            live,
            layout,
            scale = slideFrame.scaleOf(SlideChannel.Callout),
            alpha = calloutA,
            copyScrimBottom = copyScrimBottom,
            buttonBandTop = buttonBandTop,
        )
    }

    private fun paintBesideCallout(
        batch: SpriteBatch,
        px: Texture,
        screenW: Float,
        screenH: Float,
        anchor: AnchorRect,
        calloutKey: String?,
        slideFrame: SlideFrame,
        avoidBottom: Float,
    ) {
        if (calloutKey.isNullOrEmpty()) return
        val calloutA = slideFrame.alphaOf(SlideChannel.Callout)
        val calloutSc = slideFrame.scaleOf(SlideChannel.Callout)
        if (calloutA < 0.01f) return
        val text = L10n.get(calloutKey)
        if (text.isBlank()) return
        // Side callouts are left-aligned (Align.left = 8), unlike the centred live leader (Align.center = 1).
        val layout = callout.layout(text, callout.maxBubbleW(screenW), align = Align.left)
        // place returns the bottom-left corner of the unscaled bubble; the following lines rescale
        // the bubble about its centre, so a 200x80 bubble at (10,20) with scale 0.5 is drawn at
        // (60,40).
        val (bx0, by0) = callout.place(anchor, layout.bubbleW, layout.bubbleH, screenW, screenH, avoidBottom)
        val bcx = bx0 + layout.bubbleW * 0.5f
        val bcy = by0 + layout.bubbleH * 0.5f
        val bx = bcx - layout.bubbleW * calloutSc * 0.5f
        val by = bcy - layout.bubbleH * calloutSc * 0.5f
        callout.paint(batch, px, layout, bx, by, scale = calloutSc, alpha = calloutA)
    }
}
