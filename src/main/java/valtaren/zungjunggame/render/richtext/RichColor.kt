package valtaren.zungjunggame.render.richtext

/**
 * A colour reference in rich-text markup, resolved to a concrete colour by [RichColorPalette].
 * Compared by value, so two refs to the same name or ARGB are equal.
 */
sealed interface RichColor {
    /** A `[tag]` colour, looked up by name in the palette. */
    data class Named(val name: String) : RichColor

    /** A `{#RRGGBB}` colour as packed ARGB. */
    data class Hex(val argb: Int) : RichColor
}
