package valtaren.zungjunggame.render.richtext

import com.badlogic.gdx.graphics.Color

/**
 * Resolves [RichColor] refs to concrete [Color]s. `{#RRGGBB}` maps straight to the
 * color; `[tag]` looks up [named] (falling back to [default]).
 */
class RichColorPalette(
    named: Map<String, Color>,
    val default: Color = Color(0.96f, 0.94f, 0.88f, 1f),
) {
    // Case-insensitive lookup.
    private val named: Map<String, Color> = named.mapKeys { it.key.lowercase() }

    /**
     * A null ref or an unknown name both fall back to the body color, so a bad tag never fails to
     * draw.
     */
    fun resolve(ref: RichColor?): Color = when (ref) {
        null -> default
        is RichColor.Named -> named[ref.name.lowercase()] ?: default
        is RichColor.Hex -> argbToColor(ref.argb)
    }

    companion object {
        /**
         * The known color-tag names. Several are aliases of one another in [Default]
         * (`muted`/`dim`, `accent`/`gold`, `good`/`win`, `bad`/`danger`, `info`/`cool`).
         */
        val KNOWN_NAMES: Set<String> = setOf(
            "muted", "dim", "accent", "gold", "good", "win", "bad", "danger",
            "warn", "info", "cool", "link", "wind",
        )

        /** The default palette: an ivory body color plus one color per known name. */
        val Default = RichColorPalette(
            named = mapOf(
                "muted"  to Color(0.62f, 0.64f, 0.60f, 1f),
                "dim"    to Color(0.62f, 0.64f, 0.60f, 1f),
                "accent" to Color(0.95f, 0.82f, 0.40f, 1f),
                "gold"   to Color(0.95f, 0.82f, 0.40f, 1f),
                "good"   to Color(0.55f, 0.92f, 0.62f, 1f),
                "win"    to Color(0.55f, 0.92f, 0.62f, 1f),
                "bad"    to Color(1.00f, 0.52f, 0.48f, 1f),
                "danger" to Color(1.00f, 0.52f, 0.48f, 1f),
                "warn"   to Color(1.00f, 0.78f, 0.38f, 1f),
                "info"   to Color(0.55f, 0.78f, 0.98f, 1f),
                "cool"   to Color(0.55f, 0.78f, 0.98f, 1f),
                "link"   to Color(0.55f, 0.82f, 1.00f, 1f),
                "wind"   to Color(0.72f, 0.88f, 0.92f, 1f),
            ),
        )

        /**
         * Parse the body of a `{#RRGGBB}` (or `{#RRGGBBAA}`) token — without the leading `{`
         * or trailing `}` — into an ARGB [RichColor.Hex], or null if it isn't hex. A 6-digit
         * body gets opaque alpha; 8 digits read as `RRGGBBAA`.
         */
        fun parseHexTag(body: String): RichColor.Hex? {
            val s = body.trim().removePrefix("#")
            // Lengths other than 6 or 8 are rejected, so short forms like "#FFF" yield null.
            if (s.length != 6 && s.length != 8) return null
            if (s.any { it !in '0'..'9' && it !in 'a'..'f' && it !in 'A'..'F' }) return null
            // Parsed as Long because 8 hex digits can exceed Int range; the digit check above
            // guarantees this never throws.
            val value = s.toLong(16)
            val argb = if (s.length == 6) {
                (value.toInt() and 0x00FFFFFF) or (0xFF shl 24)
            } else {
                // The 8-digit form is RRGGBBAA, so the top 24 bits hold RGB and the low byte is
                // alpha; e.g. "FF000080" gives a=0x80, rgb=0xFF0000.
                val rgb = ((value ushr 8) and 0x00FFFFFFL).toInt()
                val a = (value and 0xFFL).toInt()
                (a shl 24) or rgb
            }
            return RichColor.Hex(argb)
        }

        /**
         * Unpacks ARGB bytes into 0..1 floats; e.g. 0xFF808080 gives a=1, r=g=b≈0.502.
         */
        fun argbToColor(argb: Int): Color {
            val a = ((argb ushr 24) and 0xFF) / 255f
            val r = ((argb ushr 16) and 0xFF) / 255f
            val g = ((argb ushr 8) and 0xFF) / 255f
            val b = (argb and 0xFF) / 255f
            return Color(r, g, b, a)
        }
    }
}
