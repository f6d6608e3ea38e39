package valtaren.zungjunggame.features.leaderboard

import com.badlogic.gdx.graphics.g2d.BitmapFont
import valtaren.zungjunggame.render.fonts.Fonts

// Row column metrics measure text at presentation size
// against these field ceilings.
private const val RATING_DIGITS = 4
private const val COUNT_DIGITS = 3
private const val PLACE_DIGITS_MIN = 2
private const val MAX_SAMPLE_DIGITS = 6

/**
 * Negative values count as zero, so digits(-5) is 1 and digits(1234) is 4.
 */
internal fun digits(value: Int): Int =
    value.coerceAtLeast(0).toString().length

/**
 * Measures a run of nines clamped to 1..6 characters; n of 0 measures "9", n of 10 measures
 * "999999".
 */
internal fun digitsWidth(
    font: BitmapFont,
    n: Int,
): Float = Fonts.textWidth(
    font,
    "9".repeat(n.coerceIn(1, MAX_SAMPLE_DIGITS)),
)
