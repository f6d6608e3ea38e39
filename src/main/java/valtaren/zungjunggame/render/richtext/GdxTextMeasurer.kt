/*
 * Measures rich-text runs by asking the game fonts, with the font picked from style and role.
 * Width uses the styled font, while line height, baseline and cap height always use the role's
 * plain font, so runs in different styles share one line metric.
 */
package valtaren.zungjunggame.render.richtext

import com.badlogic.gdx.graphics.g2d.BitmapFont

import valtaren.zungjunggame.render.fonts.Fonts

/** Real [TextMeasurer] over the game fonts, switching font files for the rendered style. */
class GdxTextMeasurer : TextMeasurer {

    override fun width(text: String, style: TextStyle, role: TextRole): Float =
        Fonts.textWidth(fontFor(style, role), text)

    override fun lineHeight(role: TextRole): Float = fontFor(TextStyle.Plain, role).lineHeight

    /**
     * The ascent is clamped at zero, so a negative value never puts the baseline above the line
     * top.
     */
    override fun baselineFromTop(role: TextRole): Float =
        fontFor(TextStyle.Plain, role).data.ascent.coerceAtLeast(0f)

    /** Cap height of the role's plain font. */
    fun capHeight(role: TextRole): Float = fontFor(TextStyle.Plain, role).data.capHeight

    fun fontFor(style: TextStyle, role: TextRole): BitmapFont {
        // Doc fonts are ensured on every lookup, so measuring works before any drawing.
        Fonts.ensureDocFonts()
        return when (role) {
            TextRole.H1 -> Fonts.docHeading1
            TextRole.H2 -> Fonts.docHeading2
            // H3 has no font of its own: it uses the body bold faces, and only italic changes
            // which one.
            TextRole.H3 -> if (style.italic) Fonts.docBodyBoldItalic else Fonts.docBodyBold
            TextRole.Body -> when {
                style.bold && style.italic -> Fonts.docBodyBoldItalic
                style.bold -> Fonts.docBodyBold
                style.italic -> Fonts.docBodyItalic
                else -> Fonts.docBody
            }
            // Small has a single styled face, so bold, italic or both all give smallBold.
            TextRole.Small -> if (style.bold || style.italic) Fonts.smallBold else Fonts.small
        }
    }
}
