/*
 * Draws a laid-out document's ops through a SpriteBatch, shifting every layout-local position by
 * originX/originY and fading everything by one alpha. Text ops take their colour from the palette
 * and get a brighter tint when their linkHref equals hoverLinkHref. Fills, underlines and optional
 * text underlines are stretched copies of whitePixel, and tiles go through TileDrawer. After each
 * tinted draw the batch colour is set back (white, or the saved colour for tiles) so later ops
 * start untinted.
 */
package valtaren.zungjunggame.render.richtext

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import valtaren.zungjunggame.render.fonts.Fonts
import valtaren.zungjunggame.render.tiles.TileDrawer

class RichTextRenderer(
    private val measurer: GdxTextMeasurer = GdxTextMeasurer(),
    private val palette: RichColorPalette = RichColorPalette.Default,
) {
    fun draw(
        batch: SpriteBatch,
        doc: LaidOutDoc,
        drawer: TileDrawer,
        whitePixel: Texture,
        originX: Float,
        originY: Float,
        hoverLinkHref: String? = null,
        alpha: Float = 1f,
    ) {
        // Alpha is clamped to 0..1, and a near-zero value skips the whole document instead of
        // drawing invisible ops.
        val a = alpha.coerceIn(0f, 1f)
        if (a <= 0.001f) return
        for (op in doc.ops) {
            when (op) {
                is DrawOp.Text -> {
                    val font = measurer.fontFor(op.style, op.role)
                    val base = palette.resolve(op.style.color)
                    // Each hovered channel is scaled and lifted toward a fixed floor; e.g. red 0
                    // becomes 0.65 and red 1 becomes 1.0 (0.35 + 0.65), so dark link colours
                    // brighten most.
                    val c = if (hoverLinkHref != null && op.linkHref != null && op.linkHref == hoverLinkHref) {
                        Color(
                            (base.r * 0.35f + 0.65f).coerceIn(0f, 1f),
                            (base.g * 0.4f + 0.564f).coerceIn(0f, 1f),
                            (base.b * 0.45f + 0.374f).coerceIn(0f, 1f),
                            base.a * a,
                        )
                    } else {
                        Color(base.r, base.g, base.b, base.a * a)
                    }
                    // Passing the same originX/originY to RichTextLinkHit keeps its hit rectangles
                    // on top of the drawn text.
                    val bx = originX + op.x
                    val drawY = originY + op.baselineY
                    Fonts.drawText(batch, font, op.text, bx, drawY, c)
                    if (op.style.underline && op.text.isNotBlank()) {
                        val textW = Fonts.textWidth(font, op.text)
                        val thick = maxOf(1f, font.lineHeight * 0.06f)
                        // The underline sits below drawY by capHeight, a gap of at least 1px and
                        // its thickness; e.g. capHeight 10, descent -8, lineHeight 20 gives ulY =
                        // drawY - 10 - 2 - 1.2.
                        val trueBaseline = drawY - font.data.capHeight
                        val gap = maxOf(1f, -font.data.descent * 0.25f)
                        val ulY = trueBaseline - gap - thick
                        batch.color = c
                        batch.draw(whitePixel, bx, ulY, textW, thick)
                        batch.color = Color.WHITE
                    }
                }
                is DrawOp.Fill -> {
                    val c = palette.resolve(op.color)
                    batch.setColor(c.r, c.g, c.b, c.a * a)
                    batch.draw(
                        whitePixel,
                        originX + op.x,
                        originY + op.y,
                        op.w,
                        op.h,
                    )
                    batch.color = Color.WHITE
                }
                is DrawOp.Underline -> {
                    val thick = op.thickness
                    val bodyCap = measurer.capHeight(TextRole.Body)
                    // 본문 capHeight 와 두께만큼 내린 뒤 1px 더 아래에 선을 그립니다.
                    val ulY = originY + op.y - bodyCap - thick - 1f
                    val c = palette.default
                    batch.setColor(c.r, c.g, c.b, c.a * a)
                    batch.draw(whitePixel, originX + op.x0, ulY, op.x1 - op.x0, thick)
                    batch.color = Color.WHITE
                }
                is DrawOp.Tile -> {
                    // The batch colour is copied and restored here instead of reset to white, so a
                    // tile leaves the caller's tint intact.
                    val prev = batch.color.cpy()
                    batch.setColor(1f, 1f, 1f, a)
                    drawer.drawOpen(
                        batch,
                        op.type,
                        originX + op.cx,
                        originY + op.cy,
                        op.w,
                        op.h,
                    )
                    batch.color = prev
                }
            }
        }
    }
}
