/*
 * Truncates a string to fit a width budget in a given font. It returns the text unchanged when it
 * fits, the longest fitting prefix with an ellipsis appended otherwise, or an empty string when
 * even the ellipsis alone is too wide.
 */
package valtaren.zungjunggame.render.ui

import com.badlogic.gdx.graphics.g2d.BitmapFont

import valtaren.zungjunggame.render.fonts.Fonts

/** Shrinks [BitmapFont] strings to a pixel budget using Unicode ellipsis when needed. */
object TextFit {

    private const val ELLIPSIS = "\u2026"

    fun ellipsize(font: BitmapFont, text: String, maxWidth: Float): String {
        if (text.isEmpty() || maxWidth <= 0f) return ""
        if (Fonts.textWidth(font, text) <= maxWidth) return text
        if (Fonts.textWidth(font, ELLIPSIS) > maxWidth) return ""

        var low = 0
        var high = text.length
        var best = ELLIPSIS
        while (low <= high) {
            val mid = (low + high) ushr 1
            val cut = codePointBoundary(text, mid)
            // Trailing whitespace is trimmed so the ellipsis does not follow a gap.
            val candidate = text.substring(0, cut).trimEnd() + ELLIPSIS
            if (Fonts.textWidth(font, candidate) <= maxWidth) {
                best = candidate
                low = mid + 1
            } else {
                // This uses cut rather than mid, so the search range still shrinks when the
                // boundary was moved back.
                high = cut - 1
            }
        }
        return best
    }

    /** Largest index <= [index] that does not split a surrogate pair. */
    private fun codePointBoundary(text: String, index: Int): Int {
        if (index <= 0) return 0
        if (index >= text.length) return text.length
        // The cut steps back one char when it would fall between a high and a low surrogate,
        // keeping the pair whole.
        return if (text[index].isLowSurrogate() && text[index - 1].isHighSurrogate()) {
            index - 1
        } else {
            index
        }
    }
}
