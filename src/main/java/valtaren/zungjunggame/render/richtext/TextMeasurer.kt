package valtaren.zungjunggame.render.richtext

/**
 * Text-measurement abstraction. The layout ([RichTextLayout]) consumes this
 * for text widths, line heights and the baseline-from-top offset of a
 * [TextRole]; the concrete lookups are supplied by [GdxTextMeasurer].
 */
interface TextMeasurer {
    /**
     * Pixel width of [text] under [style] on a line of the given [role].
     */
    fun width(text: String, style: TextStyle, role: TextRole): Float

    /** The full line-height budget for a role (px). */
    fun lineHeight(role: TextRole): Float

    /**
     * Distance from a line's top to its baseline (px).
     */
    fun baselineFromTop(role: TextRole): Float
}
