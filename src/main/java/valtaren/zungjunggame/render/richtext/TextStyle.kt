package valtaren.zungjunggame.render.richtext

/**
 * Immutable inline-style snapshot carried down the markup. [TextStyle.Plain]
 * is the empty default.
 */
data class TextStyle(
    val bold: Boolean = false,
    val italic: Boolean = false,
    val underline: Boolean = false,
    val color: RichColor? = null,
) {
    companion object {
        /**
         * Shared default with no styling; equal by value to any freshly built TextStyle().
         */
        val Plain: TextStyle = TextStyle()
    }
}
