package valtaren.zungjunggame.render.online

import com.badlogic.gdx.graphics.Color
import valtaren.zungjunggame.i18n.L10n

/**
 * Picks a label string + color for an RTT sample. Pure data, no Fonts
 * dependency. The renderer looks up the font and draws the text in
 * [color] at a [HudPlacement].
 */
object LatencyLabel {

    /** Below this many ms the latency is shown in the good band. */
    const val GOOD_MS: Int = 80
    /** Below this many ms the latency is shown in the fair band. */
    const val FAIR_MS: Int = 160

    /**
     * These are shared instances, so callers must not change the returned Color.
     */
    private val good = Color(0.70f, 0.92f, 0.72f, 1f)
    private val fair = Color(1.00f, 0.92f, 0.45f, 1f)
    private val poor = Color(0.95f, 0.55f, 0.45f, 1f)

    /** Localized label text shown in the HUD. */
    fun text(ms: Int): String = L10n.format("online.latency", ms)

    /** Pick the band color for [ms]. Sub-threshold values win the
     *  earlier bands. */
    fun color(ms: Int): Color = when {
        // Boundaries are exclusive: 80 ms falls in fair and 160 ms in poor. Negative values count
        // as good.
        ms < GOOD_MS -> good
        ms < FAIR_MS -> fair
        else -> poor
    }

    /**
     * HUD position for the label: left edge and text baseline.
     */
    data class HudPlacement(
        val left: Float,
        val baselineY: Float,
    )
}
