/*
 * Renders the tutorial coach diagrams as tile art and records where each tile landed. Each call to
 * draw resets the per-draw state, stores the slide frame, then dispatches on the diagram kind to a
 * builder. The builder turns tile type ids and localized strings into row or group models and
 * hands them to a DiagramLayout planner along with a text-width callback. It then draws the
 * planned tiles and labels. Every tile goes through drawTile, which takes the next stagger index
 * and merges its rect into the anchor for its type, so anchorFor and redrawFaces reflect only the
 * latest draw.
 */
package valtaren.zungjunggame.features.tutorial

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.Disposable
import valtaren.zungjunggame.i18n.L10n
import valtaren.zungjunggame.render.assets.TileAssets
import valtaren.zungjunggame.render.fonts.Fonts
import valtaren.zungjunggame.render.tiles.TileDrawer
import valtaren.zungjunggame.render.tiles.TileLabels
import valtaren.zungjunggame.tutorial.QuizContentFactories
import valtaren.zungjunggame.tutorial.TutorialDiagram
import valtaren.zungjunggame.tutorial.TutorialTargets
import valtaren.zungjunggame.tutorial.slide.SlideChannel
import valtaren.zungjunggame.tutorial.slide.SlideEase
import valtaren.zungjunggame.tutorial.slide.SlideFrame
import valtaren.zungjunggame.tutorial.slide.layout.DiagramLayout
import valtaren.zungjunggame.tutorial.slide.layout.SlideViewport
import kotlin.random.Random

/**
 * Draws the tutorial coach diagrams as tile art and publishes per-tile anchors for highlights.
 * Per-tile reveal follows [SlideFrame.itemWeight]; layout comes from [DiagramLayout], pixels
 * are drawn here with a SpriteBatch.
 */
internal class CoachDiagramTiles(
    private val glyphLayout: GlyphLayout = GlyphLayout(),
) : Disposable {
    /**
     * Owned here and created together with tileDrawer on first use; dispose releases it.
     */
    private var tileAssets: TileAssets? = null
    private var tileDrawer: TileDrawer? = null
    /**
     * Keyed by tutorial target id and rebuilt on every draw, so entries added through
     * publishAnchor last only until the next draw.
     */
    private val anchors = HashMap<String, AnchorRect>(48)
    /**
     * Stays SETTLED until the first draw supplies a frame; drawTile and diagramAlpha read it.
     */
    private var slideFrame: SlideFrame = SlideFrame.SETTLED

    /** Per-draw tile counter fed to [SlideFrame.itemWeight] for the staggered reveal. */
    private var itemIndex = 0

    /** Face rects from the last draw, used by [redrawFaces]. */
    private val diagramTileFaces = ArrayList<Pair<Int, AnchorRect>>(48)

    /**
     * The same five type ids fill both tag-comparison rows, so drawTileTags can split tiles by
     * index.
     */
    private val compareTypes = listOf(4, 11, 18, 27, 33)
    /**
     * Drawn once at construction from a fixed seed, so the sample row does not change between
     * draws.
     */
    private val sampleHand = QuizContentFactories.drawHandWithMinHonors(Random(11))

    /**
     * Returns null for any target that the last draw did not reach and that was not published
     * since.
     */
    fun anchorFor(targetId: String): AnchorRect? = anchors[targetId]

    /**
     * Calling this forces the tile assets to be loaded.
     */
    fun drawer(): TileDrawer = tileDrawerOrCreate()
    /**
     * Resets the same per-draw state that draw resets, but keeps the current slide frame.
     */
    fun clearAnchors() {
        anchors.clear()
        diagramTileFaces.clear()
        itemIndex = 0
    }

    fun publishAnchor(targetId: String, anchor: AnchorRect) {
        anchors[targetId] = anchor
    }
    /**
     * Repaints every recorded face of one type at its full anchor size, with no reveal scaling and
     * no label, using whatever color the batch currently has.
     */
    fun redrawFaces(batch: SpriteBatch, type: Int) {
        for ((t, face) in diagramTileFaces) {
            if (t != type) continue
            tileDrawerOrCreate().drawOpen(batch, type, face.cx, face.cy, face.w, face.h)
        }
    }

    /**
     * Diagram kinds not matched below draw nothing and leave the anchors empty.
     */
    fun draw(
        batch: SpriteBatch,
        diagram: TutorialDiagram,
        vp: SlideViewport,
        left: Float,
        bottom: Float,
        areaW: Float,
        areaH: Float,
        frame: SlideFrame,
        peel: NotASequencePeel,
        /** Active body key for beats that toggle art within the same stage slot. */
        bodyKey: String,
    ) {
        // Clearing first keeps anchors from a previous diagram from lingering, and resetting
        // itemIndex restarts the stagger at zero on each draw.
        anchors.clear()
        diagramTileFaces.clear()
        itemIndex = 0
        // Stored before dispatch because drawTile and diagramAlpha read it during the builders.
        slideFrame = frame
        when (diagram) {
            TutorialDiagram.ThreeSuits ->
                drawThreeSuits(batch, vp, left, bottom, areaW, areaH)
            TutorialDiagram.Honors ->
                drawHonors(batch, vp, left, bottom, areaW, areaH)
            TutorialDiagram.TileTypes ->
                drawTileTypes(batch, vp, left, bottom, areaW, areaH)
            TutorialDiagram.SequenceExample ->
                drawSequenceExample(batch, vp, left, bottom, areaW, areaH)
            TutorialDiagram.NotASequenceRun ->
                drawNotASequenceRun(batch, vp, left, bottom, areaW, areaH, peel)
            TutorialDiagram.RegularHand ->
                drawRegularHand(batch, vp, left, bottom, areaW, areaH, bodyKey)
            TutorialDiagram.SetKinds ->
                drawSetKinds(batch, vp, left, bottom, areaW, areaH)
            TutorialDiagram.KongAsTriplet ->
                drawKongAsTriplet(batch, vp, left, bottom, areaW, areaH)
            TutorialDiagram.TileTags ->
                drawTileTags(batch, vp, left, bottom, areaW, areaH, bodyKey)
            else -> Unit
        }
    }

    /** Plan labels (text, groups) — uniform diagram-channel fade. */
    private fun diagramAlpha(): Float =
        slideFrame.alphaOf(SlideChannel.Diagram)

    /**
     * Drops the drawer before disposing its assets; a later draw recreates both through
     * tileDrawerOrCreate.
     */
    override fun dispose() {
        tileDrawer = null
        tileAssets?.dispose()
        tileAssets = null
        anchors.clear()
        diagramTileFaces.clear()
    }

    /**
     * Lazy creation: the first caller builds TileAssets and a TileDrawer over them, and both are
     * cached.
     */
    private fun tileDrawerOrCreate(): TileDrawer {
        tileDrawer?.let { return it }
        val assets = TileAssets().also { tileAssets = it }
        return TileDrawer(assets).also { tileDrawer = it }
    }

    /**
     * Labels are off unless a caller asks for them; only drawTileTags passes another mode.
     */
    private fun drawTile(
        batch: SpriteBatch,
        type: Int,
        cx: Float,
        cy: Float,
        drawW: Float,
        drawH: Float,
        showLabel: TagMode = TagMode.Off,
    ) {
        // Post-increment: the first tile of a draw gets index 0, and the counter advances even for
        // tiles too faint to draw.
        val index = itemIndex++
        val weight = slideFrame.itemWeight(index).coerceIn(0f, 1f)
        // The anchor is recorded before the visibility check, so tiles that are not yet revealed
        // can still be highlighted.
        putTileAnchor(type, cx - drawW * 0.5f, cy - drawH * 0.5f, drawW, drawH)
        // A weight below 0.02 is treated as invisible. For example, a weight of 0.5 gives a scale
        // of 0.94 and half the batch alpha.
        if (weight < 0.02f) return
        // Tiles scale up slightly and fade in as their reveal weight rises to 1.
        val scale = 0.88f + 0.12f * weight
        // The batch color is copied before being changed so it can be restored at the end of the
        // method.
        val prevColor = batch.color.cpy()
        val alpha = prevColor.a * weight
        batch.setColor(prevColor.r, prevColor.g, prevColor.b, alpha)
        // FollowSetting leaves the choice to TileLabels.tagOrNull. ForceOn uses the full label and
        // turns an empty label into no label.
        val tag = when (showLabel) {
            TagMode.Off -> null
            TagMode.FollowSetting -> TileLabels.tagOrNull(type)
            TagMode.ForceOn -> TileLabels.label(type).takeIf { it.isNotEmpty() }
        }
        tileDrawerOrCreate().drawOpen(
            batch = batch,
            tileType = type,
            cx = cx,
            cy = cy,
            w = drawW * scale,
            h = drawH * scale,
            label = tag,
            forceLabel = showLabel == TagMode.ForceOn,
        )
        // Restoring the color keeps the reveal alpha from leaking into later tiles and labels.
        batch.setColor(prevColor)
    }

    /**
     * Draws with the default tag mode, which is Off.
     */
    private fun drawTileRect(batch: SpriteBatch, tile: DiagramLayout.TileRect) {
        drawTile(batch, tile.type, tile.cx, tile.cy, tile.w, tile.h)
    }

    /**
     * Each drawn face is stored for redrawFaces, and the anchor for its type is the union of all
     * its faces. In the kong row, the four tiles of type 25 therefore share one anchor covering
     * all four.
     */
    private fun putTileAnchor(type: Int, left: Float, bottom: Float, w: Float, h: Float) {
        val rect = AnchorRect(left, bottom, w, h)
        diagramTileFaces += type to rect
        val id = TutorialTargets.tile(type)
        anchors[id] = anchors[id]?.union(rect) ?: rect
    }

    /**
     * With a positive maxWidth the text wraps and is centered within that width starting at x;
     * otherwise it is drawn on one line, left-aligned at x.
     */
    private fun drawPlanLabel(
        batch: SpriteBatch,
        font: BitmapFont,
        spec: DiagramLayout.LabelSpec,
        color: Color,
        alpha: Float,
    ) {
        withFontScale(font, spec.scale) {
            // Builds a new Color so the palette constant is not mutated; the font is reset to
            // white afterwards.
            font.color = Color(color.r, color.g, color.b, alpha)
            if (spec.maxWidth > 0f) {
                font.draw(batch, spec.text, spec.x, spec.baselineY, spec.maxWidth, Align.center, true)
            } else {
                font.draw(batch, spec.text, spec.x, spec.baselineY)
            }
            font.color = Color.WHITE
        }
    }

    /**
     * Measures a single unwrapped line at the given scale; passed to the layout planners as their
     * measure callback.
     */
    private fun measureLineW(font: BitmapFont, text: String, scale: Float): Float =
        withFontScale(font, scale) {
            glyphLayout.setText(font, text)
            glyphLayout.width
        }

    /**
     * Multiplies the font's current scale rather than replacing it, and restores it in finally
     * even if the block throws. For example, a prior scale of 2 and a factor of 1.5 draw at 3 and
     * then return to 2.
     */
    private inline fun <T> withFontScale(font: BitmapFont, scale: Float, block: () -> T): T {
        val prevSx = font.data.scaleX
        val prevSy = font.data.scaleY
        font.data.setScale(prevSx * scale, prevSy * scale)
        return try {
            block()
        } finally {
            font.data.setScale(prevSx, prevSy)
        }
    }

    // --- Fixed diagram rows (layout in [DiagramLayout], pixels here) ---------------------------

    private fun drawThreeSuits(
        batch: SpriteBatch,
        vp: SlideViewport,
        left: Float,
        bottom: Float,
        areaW: Float,
        areaH: Float,
    ) {
        val labelFont = Fonts.labelActive
        val suitTexts = listOf(
            L10n.get("tutorial.bin.characters"),
            L10n.get("tutorial.bin.dots"),
            L10n.get("tutorial.bin.bamboos"),
        )
        // One type id per suit, in the same order as suitTexts.
        val firstTypes = listOf(0, 9, 18)
        val plan = DiagramLayout.planThreeSuits(
            vp, left, bottom, areaW, areaH, suitTexts, firstTypes,
            { text, scale -> measureLineW(labelFont, text, scale) },
            labelFont.lineHeight,
        )
        val diagA = diagramAlpha()
        plan.tiles.forEach { drawTileRect(batch, it) }
        plan.suitLabels.forEach { drawPlanLabel(batch, labelFont, it, CoachPalette.gold, diagA) }
        plan.rankLabels.forEach { drawPlanLabel(batch, labelFont, it, CoachPalette.ivory, diagA) }
    }

    private fun drawHonors(
        batch: SpriteBatch,
        vp: SlideViewport,
        left: Float,
        bottom: Float,
        areaW: Float,
        areaH: Float,
    ) {
        val labelFont = Fonts.labelActive
        // Each row pairs a group caption with (type id, name) entries for the tiles in that row.
        val rows = listOf(
            DiagramLayout.HonorRowModel(
                L10n.get("tutorial.diagram.honors_winds"),
                listOf(
                    27 to L10n.get("wind.east"),
                    28 to L10n.get("wind.south"),
                    29 to L10n.get("wind.west"),
                    30 to L10n.get("wind.north"),
                ),
            ),
            DiagramLayout.HonorRowModel(
                L10n.get("tutorial.diagram.honors_dragons"),
                listOf(
                    31 to L10n.get("dragon.red"),
                    32 to L10n.get("dragon.green"),
                    33 to L10n.get("dragon.white"),
                ),
            ),
        )
        val plan = DiagramLayout.planHonors(
            vp, left, bottom, areaW, areaH, rows,
            { text, scale -> measureLineW(labelFont, text, scale) },
            labelFont.lineHeight,
        )
        val diagA = diagramAlpha()
        plan.tiles.forEach { drawTileRect(batch, it) }
        plan.groupLabels.forEach { drawPlanLabel(batch, labelFont, it, CoachPalette.gold, diagA) }
        plan.nameLabels.forEach { drawPlanLabel(batch, labelFont, it, CoachPalette.ivory, diagA) }
    }

    private fun drawTileTypes(
        batch: SpriteBatch,
        vp: SlideViewport,
        left: Float,
        bottom: Float,
        areaW: Float,
        areaH: Float,
    ) {
        val rows = listOf(
            DiagramLayout.LabeledRowModel(
                L10n.get("tutorial.diagram.number_tiles"),
                listOf(DiagramLayout.TileGroupModel(listOf(0, 4, 11, 19, 26))),
            ),
            DiagramLayout.LabeledRowModel(
                L10n.get("tutorial.diagram.honor_tiles"),
                listOf(DiagramLayout.TileGroupModel(listOf(27, 28, 31, 33))),
            ),
        )
        drawLabeledRowsPlan(batch, vp, left, bottom, areaW, areaH, rows)
    }

    private fun drawTileTags(
        batch: SpriteBatch,
        vp: SlideViewport,
        left: Float,
        bottom: Float,
        areaW: Float,
        areaH: Float,
        bodyKey: String,
    ) {
        val compare = compareTypes
        val sample = sampleHand.toList()
        // The sample row is drawn only on this body key; on other beats it is laid out but
        // skipped.
        val showSample = bodyKey == "tutorial.orient.tiles.tags_try"

        val compareRow = DiagramLayout.LabeledRowModel(
            L10n.get("tutorial.diagram.tags_on"),
            listOf(DiagramLayout.TileGroupModel(compare)),
        )
        val offRow = DiagramLayout.LabeledRowModel(
            L10n.get("tutorial.diagram.tags_off"),
            listOf(DiagramLayout.TileGroupModel(compare)),
        )
        // The sample row has an empty label, so it shows tiles only.
        val labeledRows = buildList {
            add(compareRow)
            add(offRow)
            add(DiagramLayout.LabeledRowModel("", listOf(DiagramLayout.TileGroupModel(sample))))
        }
        // The extra gap below the content depends on the device: 18 for compact touch, 22 for
        // touch, 20 for compact, and 32 otherwise, converted by vp.px.
        val extraAfter = vp.px(
            when {
                vp.isCompact && vp.touch -> 18f
                vp.touch -> 22f
                vp.isCompact -> 20f
                else -> 32f
            },
        )
        val labelFont = Fonts.labelActive
        val plan = DiagramLayout.planLabeledRows(
            vp,
            left,
            bottom,
            areaW,
            areaH,
            labeledRows,
            { text, scale -> measureLineW(labelFont, text, scale) },
            labelFont.lineHeight,
            labelLineCount = 1,
            extraContentGapBelow = extraAfter,
        )

        // First row forces tags on, second hides them; the sample row follows the setting and
        // is only drawn on the try beat.
        val nCompare = compare.size
        // With five compare types, indices 0 to 4 force tags on, 5 to 9 turn them off, and 10
        // onward are the sample. The break means skipped sample tiles get no anchor and take no
        // stagger index.
        val sampleStart = nCompare * 2
        var idx = 0
        val diagA = diagramAlpha()
        for (tile in plan.tiles) {
            if (!showSample && idx >= sampleStart) break
            val mode = when {
                idx < nCompare -> TagMode.ForceOn
                idx < sampleStart -> TagMode.Off
                else -> TagMode.FollowSetting
            }
            // Calls drawTile directly because drawTileRect cannot pass a tag mode.
            drawTile(batch, tile.type, tile.cx, tile.cy, tile.w, tile.h, mode)
            idx++
        }
        plan.rowLabels.forEach { drawPlanLabel(batch, labelFont, it, CoachPalette.gold, diagA) }
        plan.captions.forEach { drawPlanLabel(batch, labelFont, it, CoachPalette.ivory, diagA) }
    }

    private fun drawSequenceExample(
        batch: SpriteBatch,
        vp: SlideViewport,
        left: Float,
        bottom: Float,
        areaW: Float,
        areaH: Float,
    ) {
        val seq = L10n.get("tutorial.diagram.sequence")
        // All three rows share the same sequence caption and differ only in their tiles.
        drawLabeledRowsPlan(batch, vp, left, bottom, areaW, areaH, listOf(
            DiagramLayout.LabeledRowModel(seq, listOf(DiagramLayout.TileGroupModel(listOf(1, 2, 3)))),
            DiagramLayout.LabeledRowModel(seq, listOf(DiagramLayout.TileGroupModel(listOf(13, 14, 15)))),
            DiagramLayout.LabeledRowModel(seq, listOf(DiagramLayout.TileGroupModel(listOf(18, 19, 20)))),
        ))
    }

    private fun drawRegularHand(
        batch: SpriteBatch,
        vp: SlideViewport,
        left: Float,
        bottom: Float,
        areaW: Float,
        areaH: Float,
        bodyKey: String,
    ) {
        val triplet = L10n.get("tutorial.diagram.triplet")
        val seq = L10n.get("tutorial.diagram.sequence")
        val pair = L10n.get("tutorial.diagram.pair")
        val kong = L10n.get("tutorial.diagram.kong")
        // On the kong beat, the bamboo group becomes four tiles captioned as a kong; on every
        // other beat it is a triplet.
        val kongBeat = bodyKey == "tutorial.hands.win.kong_size"
        val bamboo = if (kongBeat) {
            DiagramLayout.TileGroupModel(listOf(25, 25, 25, 25), kong)
        } else {
            DiagramLayout.TileGroupModel(listOf(25, 25, 25), triplet)
        }
        drawLabeledRowsPlan(batch, vp, left, bottom, areaW, areaH, listOf(
            DiagramLayout.LabeledRowModel("", listOf(
                DiagramLayout.TileGroupModel(listOf(1, 1, 1), triplet),
                DiagramLayout.TileGroupModel(listOf(12, 13, 14), seq),
                bamboo,
                DiagramLayout.TileGroupModel(listOf(6, 7, 8), seq),
                DiagramLayout.TileGroupModel(listOf(31, 31), pair),
            )),
        ))
    }

    private fun drawSetKinds(
        batch: SpriteBatch,
        vp: SlideViewport,
        left: Float,
        bottom: Float,
        areaW: Float,
        areaH: Float,
    ) {
        val seq = L10n.get("tutorial.diagram.sequence")
        val triplet = L10n.get("tutorial.diagram.triplet")
        val kong = L10n.get("tutorial.diagram.kong")
        drawLabeledRowsPlan(batch, vp, left, bottom, areaW, areaH, listOf(
            DiagramLayout.LabeledRowModel(seq, listOf(DiagramLayout.TileGroupModel(listOf(1, 2, 3)))),
            DiagramLayout.LabeledRowModel(triplet, listOf(DiagramLayout.TileGroupModel(listOf(1, 1, 1)))),
            DiagramLayout.LabeledRowModel(kong, listOf(DiagramLayout.TileGroupModel(listOf(25, 25, 25, 25)))),
        ))
    }

    /**
     * Builds the shared hand row, so the two rows in drawKongAsTriplet differ only in their middle
     * group.
     */
    private fun drawKongAsTripletHand(middle: DiagramLayout.TileGroupModel) =
        DiagramLayout.LabeledRowModel("", listOf(
            DiagramLayout.TileGroupModel(listOf(1, 1, 1)),
            DiagramLayout.TileGroupModel(listOf(12, 13, 14)),
            middle,
            DiagramLayout.TileGroupModel(listOf(6, 7, 8)),
            DiagramLayout.TileGroupModel(listOf(31, 31)),
        ))

    private fun drawKongAsTriplet(
        batch: SpriteBatch,
        vp: SlideViewport,
        left: Float,
        bottom: Float,
        areaW: Float,
        areaH: Float,
    ) {
        // Lays out the same hand twice, once with the pung version of the middle group and once
        // with the kong version.
        val pung = L10n.get("tutorial.diagram.pung")
        val kong = L10n.get("tutorial.diagram.kong")
        drawLabeledRowsPlan(batch, vp, left, bottom, areaW, areaH, listOf(
            drawKongAsTripletHand(DiagramLayout.TileGroupModel(listOf(25, 25, 25), pung)),
            drawKongAsTripletHand(DiagramLayout.TileGroupModel(listOf(25, 25, 25, 25), kong)),
        ))
    }

    private fun drawNotASequenceRun(
        batch: SpriteBatch,
        vp: SlideViewport,
        left: Float,
        bottom: Float,
        areaW: Float,
        areaH: Float,
        peel: NotASequencePeel,
    ) {
        // Phase 0 shows the plain four-tile run as one row; any other phase hands off to the peel
        // layout.
        if (peel.phase == 0) {
            drawLabeledRowsPlan(batch, vp, left, bottom, areaW, areaH, listOf(
                DiagramLayout.LabeledRowModel(
                    L10n.get("tutorial.diagram.not_a_sequence"),
                    listOf(DiagramLayout.TileGroupModel(listOf(2, 3, 4, 5))),
                ),
            ))
        } else {
            drawNotASequencePeels(batch, vp, left, bottom, areaW, areaH, peel)
        }
    }

    /**
     * Draws the run split into spare and sequence parts for the given peel phase; each row's
     * captions fade in once its peel progress passes 35%.
     */
    private fun drawNotASequencePeels(
        batch: SpriteBatch,
        vp: SlideViewport,
        left: Float,
        bottom: Float,
        areaW: Float,
        areaH: Float,
        peel: NotASequencePeel,
    ) {
        val labelFont = Fonts.labelActive
        // The peel progress is clamped to 0 to 1 and eased with OutCubic before planning, so tiles
        // decelerate as they separate.
        val plan = DiagramLayout.planNotASequencePeels(
            vp,
            left,
            bottom,
            areaW,
            areaH,
            peel.phase,
            SlideEase.OutCubic.apply(peel.t.coerceIn(0f, 1f)),
            intArrayOf(2, 3, 4, 5),
            L10n.get("tutorial.diagram.spare"),
            L10n.get("tutorial.diagram.sequence"),
            measure = { text, scale -> measureLineW(labelFont, text, scale) },
            lineHeight = labelFont.lineHeight,
        )
        val diagA = diagramAlpha()
        for (row in plan.rows) {
            for (tile in row.tiles) drawTileRect(batch, tile)
            // Maps row progress 0.35 to 1 onto 0 to 1. For example, a peelT of 0.675 gives half of
            // diagA, and anything at 0.35 or below gives 0.
            val capA = ((row.peelT - 0.35f) / 0.65f).coerceIn(0f, 1f) * diagA
            // Both captions are skipped while nearly transparent, using the same 0.02 cutoff as
            // tiles.
            if (capA > 0.02f) {
                row.spareCaption?.let { drawPlanLabel(batch, labelFont, it, CoachPalette.ivory, capA) }
                row.sequenceCaption?.let { drawPlanLabel(batch, labelFont, it, CoachPalette.ivory, capA) }
            }
        }
    }

    /**
     * The shared path for diagrams that need only rows, groups, a gold row label and ivory
     * captions.
     */
    private fun drawLabeledRowsPlan(
        batch: SpriteBatch,
        vp: SlideViewport,
        left: Float,
        bottom: Float,
        areaW: Float,
        areaH: Float,
        rows: List<DiagramLayout.LabeledRowModel>,
    ) {
        val labelFont = Fonts.labelActive
        val plan = DiagramLayout.planLabeledRows(
            vp, left, bottom, areaW, areaH, rows,
            { text, scale -> measureLineW(labelFont, text, scale) },
            labelFont.lineHeight,
        )
        val diagA = diagramAlpha()
        plan.tiles.forEach { drawTileRect(batch, it) }
        plan.rowLabels.forEach { drawPlanLabel(batch, labelFont, it, CoachPalette.gold, diagA) }
        plan.captions.forEach { drawPlanLabel(batch, labelFont, it, CoachPalette.ivory, diagA) }
    }

    /**
     * A t of 1 means the peel step is complete; drawNotASequencePeels clamps it before easing.
     */
    data class NotASequencePeel(
        /** 0 = show the plain run; higher phases show the peel steps. */
        val phase: Int = 0,
        val t: Float = 1f,
    )

    /**
     * Selects how drawTile picks a tile's tag: none, the result of TileLabels.tagOrNull, or the
     * full label drawn with forceLabel set.
     */
    enum class TagMode { Off, FollowSetting, ForceOn }
}
