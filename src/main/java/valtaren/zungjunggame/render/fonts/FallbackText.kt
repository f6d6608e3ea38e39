package valtaren.zungjunggame.render.fonts

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch

/**
 * fallback 폰트를 끼운 측정/그리기 헬퍼. fallback 이 지정되면
 * 문자 단위로 primary / fallback 중 하나를 고른다.
 *
 * 한 문자열 안에서 두 폰트의 글리프가 섞일 수 있으므로 baseline 차이 보정은
 * 호출부 몫이다.
 */
object FallbackText {
    /**
     * One shared GlyphLayout is reused by every call, so these helpers are not reentrant and must
     * stay on one thread.
     */
    private val layout = GlyphLayout()

    /**
     * 각 글리프에 대해 primary 가 쓸 수 있는 글리프를 가지면 primary 를, 아니고
     * fallback 이 가지면 fallback 을 골라 측정한다. 같은 폰트를 고르는 연속 구간은
     * 모아서 한 번에 setText 한다.
     */
    fun width(primary: BitmapFont, fallback: BitmapFont?, text: String): Float {
        if (text.isEmpty()) return 0f
        if (fallback == null) {
            layout.setText(primary, text)
            return layout.width
        }
        var total = 0f
        var i = 0
        val n = text.length
        while (i < n) {
            // Runs are cut wherever the chosen font changes; compared by reference, so two equal
            // fonts still split runs.
            val pick = pickFont(primary, fallback, text[i])
            val from = i
            // 같은 폰트를 고르는 연속 글리프는 묶어 한 번에 측정
            while (i < n && pickFont(primary, fallback, text[i]) === pick) i++
            layout.setText(pick, text.substring(from, i))
            // Widths of runs are summed, so kerning across a font boundary is never applied.
            total += layout.width
        }
        return total
    }

    /**
     * 텍스트 높이. primary 에 없는 글리프가 하나라도 있으면 전체를 fallback 으로,
     * 아니면 primary 로 측정한다.
     */
    fun height(primary: BitmapFont, fallback: BitmapFont?, text: String): Float {
        if (text.isEmpty()) return 0f
        if (fallback == null) {
            layout.setText(primary, text)
            return layout.height
        }
        var sawFallback = false
        for (c in text) {
            if (!hasUsableGlyph(primary, c)) { sawFallback = true; break }
        }
        // Mixed text is measured entirely with fallback, so height can differ from a run-by-run
        // measure.
        val font = if (sawFallback) fallback else primary
        layout.setText(font, text)
        return layout.height
    }

    /** 같은 폰트를 고르는 연속 구간마다 [color] 로 그리고, 구간 폭만큼 x 를 전진한다. */
    fun draw(batch: SpriteBatch, primary: BitmapFont, fallback: BitmapFont?,
             text: String, x: Float, y: Float, color: Color) {
        if (text.isEmpty()) return
        val fb = fallback
        if (fb == null) {
            drawTinted(primary, batch, text, x, y, color)
            return
        }
        var cx = x
        var i = 0
        val n = text.length
        while (i < n) {
            val pick = pickFont(primary, fb, text[i])
            val from = i
            while (i < n && pickFont(primary, fb, text[i]) === pick) i++
            val chunk = text.substring(from, i)
            // Run is drawn before it is measured, and the shared layout is overwritten on every
            // pass.
            drawTinted(pick, batch, chunk, cx, y, color)
            // 다음 구간의 x 는 방금 그린 구간의 폭으로 계산
            layout.setText(pick, chunk)
            // E.g. runs of width 12 and 30 put the third run at x + 42.
            cx += layout.width
        }
    }

    /** 폰트 색을 [color] 로 바꿔 그린 뒤 원래 색으로 되돌린다. */
    private fun drawTinted(font: BitmapFont, batch: SpriteBatch, text: String, x: Float, y: Float, color: Color) {
        // Font colour is restored even if draw throws, so a shared font never keeps the tint.
        FontTint.withTint(font.color, color) {
            font.draw(batch, text, x, y)
        }
    }

    /**
     * `font.data.getGlyph` 결과가 있고, id 가 0 이 아니며 폭/높이/advance 중
     * 하나라도 0 이 아니면 쓸 수 있는 글리프로 본다.
     */
    fun hasUsableGlyph(font: BitmapFont, c: Char): Boolean {
        // A NUL char never counts as usable, so the check in the next expression never decides
        // anything.
        if (c == 0.toChar()) return false
        return try {
            val g = font.data.getGlyph(c) ?: return false
            (g.id != 0 || c == 0.toChar())
                && (g.xadvance != 0 || g.width != 0 || g.height != 0)
        } catch (e: Throwable) {
            // Any lookup failure is treated as a missing glyph rather than propagated.
            false
        }
    }

    /** primary 우선, 그 글리프가 없고 fallback 이 가지면 fallback. */
    fun pickFont(primary: BitmapFont, fallback: BitmapFont?, c: Char): BitmapFont {
        if (fallback == null) return primary
        if (hasUsableGlyph(primary, c)) return primary
        if (hasUsableGlyph(fallback, c)) return fallback
        // When neither font has the glyph, primary is used so its missing-glyph rendering applies.
        return primary
    }
}
