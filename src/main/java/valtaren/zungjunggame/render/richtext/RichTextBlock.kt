/*
 * RichTextBlock parses markup into a RichDoc, lays it out for a width and scale, caches that
 * layout, and draws it downward from a given top-left corner. setMarkup, setDoc and
 * setInlinesMarkup replace the source document and drop the cached layout. measure, draw and
 * bindHitOrigin all get their layout through ensureLaidOut. draw and bindHitOrigin store the
 * origin that linkAt uses, so one of them must run before hit-testing gives results. Font scaling
 * and glyph warmup happen only when the measurer is a GdxTextMeasurer, and tile assets are created
 * on the first draw and released in dispose.
 */
package valtaren.zungjunggame.render.richtext

import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.utils.Disposable
import valtaren.zungjunggame.render.assets.TileAssets
import valtaren.zungjunggame.render.assets.WhitePixel
import valtaren.zungjunggame.render.fonts.Fonts
import valtaren.zungjunggame.render.tiles.TileDrawer
import kotlin.math.abs

/**
 * Reusable rich-text block: owns layout cache + renderer, draws at a fixed (left, top).
 *
 * Caller supplies word-wrap width; the block computes its own height and draws from its top edge.
 */
class RichTextBlock(
  private val measurer: TextMeasurer = GdxTextMeasurer(),
  palette: RichColorPalette = RichColorPalette.Default,
  private val richRenderer: RichTextRenderer = RichTextRenderer(palette = palette),
  private val bodyRole: TextRole = TextRole.Body,
) : Disposable {

  private var tileAssets: TileAssets? = null
  private var tileDrawer: TileDrawer? = null
  private var sourceDoc: RichDoc = RichDoc(emptyList())
  /**
   * Markup whose glyphs have not been warmed yet; it is consumed by ensureFontsReady or cleared
   * when the document becomes empty.
   */
  private var pendingWarmup: String? = null
  /**
   * Together with a null laidOut, the -1 values mark that no layout is cached.
   */
  private var laidOutWidth = -1f
  private var laidOutScale = -1f
  private var laidOut: LaidOutDoc? = null
  private var lastLeft = 0f
  private var lastTop = 0f
  /**
   * Stored at layout time so that linkAt hit-tests with the same word spacing and vertical pad the
   * layout used.
   */
  private var wordSpaceExtra = 0f
  private var lastYPad = 0f

  /** Parse markup for warmup; store alignment-applied doc. */
  fun setMarkup(
    markup: String,
    defaultAlign: RichAlign = RichAlign.Center,
    rewrite: (RichDoc) -> RichDoc = { it },
  ) {
    pendingWarmup = markup
    val parsed = RichMarkupParser.parse(markup)
    val aligned = applyDefaultAlign(parsed, defaultAlign)
    setDoc(rewrite(aligned))
  }

  fun setDoc(doc: RichDoc) {
    sourceDoc = doc
    // draw returns early for an empty document, so warmup text would never be consumed; it is
    // dropped here instead.
    if (doc.blocks.isEmpty()) pendingWarmup = null
    invalidateLayout()
  }

  /** Single inline line, still on the block pipeline. */
  fun setInlinesMarkup(markup: String, align: RichAlign = RichAlign.Center) {
    pendingWarmup = markup
    setDoc(RichDoc(listOf(Block.Paragraph(RichMarkupParser.parseInlines(markup), align))))
  }

  fun isEmpty(): Boolean = sourceDoc.blocks.isEmpty()

  fun measure(maxWidth: Float, scale: Float = 1f): Float {
    // A width of 1 or less, or an empty document, measures as 0 without laying anything out.
    if (maxWidth <= 1f || sourceDoc.blocks.isEmpty()) return 0f
    return ensureLaidOut(maxWidth, scale).height
  }

  fun draw(
    batch: SpriteBatch,
    left: Float,
    top: Float,
    maxWidth: Float,
    scale: Float = 1f,
    alpha: Float = 1f,
    pointerWorldX: Float = Float.NaN,
    pointerWorldY: Float = Float.NaN,
  ) {
    if (maxWidth <= 1f || sourceDoc.blocks.isEmpty() || alpha <= 0.001f) return
    ensureFontsReady()
    val doc = ensureLaidOut(maxWidth, scale)
    if (doc.height <= 0f) return
    lastLeft = left
    lastTop = top
    // The renderer takes a bottom origin, so a top of 500 with a height of 120 draws from y = 380.
    val originY = top - doc.height
    val tiles = ensureTiles()
    val pixel = whitePixel()
    // The NaN defaults mean no pointer, so no link is highlighted.
    val hoverHref =
      if (!pointerWorldX.isNaN() && !pointerWorldY.isNaN()) linkAt(pointerWorldX, pointerWorldY) else null
    if (measurer is GdxTextMeasurer) {
      Fonts.withDocFontScale(scale) {
        richRenderer.draw(batch, doc, tiles, pixel, left, originY, hoverHref, alpha)
      }
    } else {
      richRenderer.draw(batch, doc, tiles, pixel, left, originY, hoverHref, alpha)
    }
  }

  /** Href under world point using last draw/bind origin. */
  fun linkAt(worldX: Float, worldY: Float): String? {
    val doc = laidOut ?: return null
    val ox = lastLeft
    // Uses the same top-minus-height arithmetic as draw, so a hit matches what was drawn at that
    // origin.
    val oy = lastTop - doc.height
    return RichTextLinkHit.hrefAt(doc.ops, worldX - ox, worldY - oy, measurer, wordSpaceExtra, lastYPad)
  }

  /** Bind origin for hit-testing without drawing. */
  fun bindHitOrigin(left: Float, top: Float, maxWidth: Float, scale: Float = 1f) {
    lastLeft = left
    lastTop = top
    // Lays out so that linkAt has a cached layout even before anything is drawn.
    ensureLaidOut(maxWidth, scale)
  }

  private fun ensureFontsReady() {
    if (measurer !is GdxTextMeasurer) return
    Fonts.ensureDocFonts()
    pendingWarmup?.let { markup ->
      Fonts.warmDocGlyphs(markup)
      pendingWarmup = null
    }
  }

  private fun ensureLaidOut(maxWidth: Float, scale: Float): LaidOutDoc {
    val cached = laidOut
    // Near-equal inputs reuse the cache, so a width of 300.3 reuses a layout made at 300.
    if (cached != null &&
      abs(laidOutWidth - maxWidth) < 0.5f &&
      abs(laidOutScale - scale) < 0.001f
    ) {
      return cached
    }
    val isGdx = measurer is GdxTextMeasurer
    if (isGdx) ensureFontsReady()
    val spaceExtra = Fonts.px(1.5f) * scale
    // Updated on every relayout, even when the width is the only change.
    lastYPad = Fonts.px(3f) * scale
    var result = LaidOutDoc(maxWidth, 0f, emptyList())
    if (isGdx) {
      // Layout runs inside the scaled doc-font scope, the same scope draw uses for rendering.
      Fonts.withDocFontScale(scale) {
        result = layoutDoc(scale, maxWidth, spaceExtra)
      }
    } else {
      result = layoutDoc(scale, maxWidth, spaceExtra)
    }
    val laid = result
    laidOut = laid
    laidOutWidth = maxWidth
    laidOutScale = scale
    wordSpaceExtra = spaceExtra
    return laid
  }

  private fun layoutDoc(scale: Float, maxWidth: Float, spaceExtra: Float): LaidOutDoc {
    val params =
      RichTextLayoutParams(
        maxWidth = maxWidth,
        paragraphGap = Fonts.px(10f) * scale,
        headingGapAfter = Fonts.px(12f) * scale,
        listItemGap = Fonts.px(4f) * scale,
        listIndent = Fonts.px(24f) * scale,
        tileAspect = 0.75f,
        tileHeightFactor = 1.25f,
        tileGapFraction = 0.06f,
        wordSpaceExtra = spaceExtra,
        tableCellPadX = Fonts.px(6f) * scale,
        tableCellPadY = Fonts.px(4f) * scale,
        tableColumnGap = Fonts.px(12f) * scale,
        tableBorderWidth = (Fonts.px(1f) * scale).coerceAtLeast(1f),
        bodyRole = bodyRole,
      )
    return RichTextLayout(measurer, params).layout(sourceDoc)
  }

  private fun invalidateLayout() {
    laidOut = null
    laidOutWidth = -1f
    laidOutScale = -1f
  }

  private fun whitePixel(): Texture = WhitePixel.get()

  private fun ensureTiles(): TileDrawer {
    // Reuses the drawer; on the first call it keeps the TileAssets so that dispose can release
    // them.
    tileDrawer?.let { return it }
    val assets = TileAssets().also { tileAssets = it }
    return TileDrawer(assets).also { tileDrawer = it }
  }

  override fun dispose() {
    tileAssets?.dispose()
    tileAssets = null
    tileDrawer = null
    // After dispose the block can still be used: the next draw rebuilds the tiles and the layout.
    invalidateLayout()
    lastLeft = 0f
    lastTop = 0f
    wordSpaceExtra = 0f
    lastYPad = 0f
  }

  companion object {
    fun applyDefaultAlign(doc: RichDoc, align: RichAlign): RichDoc {
      // Only Paragraph and Heading blocks that are set to Left get the default. With Center, a
      // Left paragraph becomes Center and a Right one stays Right.
      if (align == RichAlign.Left) return doc
      return RichDoc(
        doc.blocks.map { block ->
          when (block) {
            is Block.Paragraph ->
              if (block.align == RichAlign.Left) block.copy(align = align) else block
            is Block.Heading ->
              if (block.align == RichAlign.Left) block.copy(align = align) else block
            else -> block
          }
        },
      )
    }
  }
}
