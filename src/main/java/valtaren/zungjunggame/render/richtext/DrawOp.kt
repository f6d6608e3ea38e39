package valtaren.zungjunggame.render.richtext

/**
 * Backend-agnostic draw command emitted by the layout engine and replayed by the render backend.
 */
sealed interface DrawOp {
    /** Fill a rect. */
    data class Fill(val x: Float, val y: Float, val w: Float, val h: Float, val color: RichColor? = null) : DrawOp

    /** Draw text with the reference y at [baselineY]. */
    data class Text(
        val x: Float, val baselineY: Float, val text: String,
        val style: TextStyle, val role: TextRole, val linkHref: String? = null,
    ) : DrawOp

    /** Draw an underline segment from [x0] to [x1] at [y]. */
    data class Underline(val x0: Float, val x1: Float, val y: Float, val thickness: Float) : DrawOp

    /** Draw a board tile of [type] centred at ([cx], [cy]). */
    data class Tile(val cx: Float, val cy: Float, val w: Float, val h: Float, val type: Int) : DrawOp
}
