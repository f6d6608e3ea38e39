package valtaren.zungjunggame.render.online

import com.badlogic.gdx.graphics.Color
import valtaren.zungjunggame.i18n.L10n
import valtaren.zungjunggame.net.PresenceSnapshot

/**
 * Presence-aware counterpart to [LatencyLabel] for the "online / playing /
 * waiting" population triplet.
 *
 * Pure data, no Fonts dependency. The renderer measures the text on the HUD
 * font and draws it.
 */
object PopulationLabel {

    /**
     * Argument order must match the placeholders in the "online.live.population" string: online,
     * playing, waiting.
     */
    fun text(online: Int, playing: Int, waiting: Int): String {
        return L10n.format("online.live.population", online, playing, waiting)
    }

    /** Convenience overload that pulls straight from a [PresenceSnapshot]. */
    fun text(snapshot: PresenceSnapshot?): String? =
        snapshot?.let { text(it.online, it.playing, it.waiting) }

    /** A neutral, low-emphasis color. Always the same; the triplet uses no
     *  latency-style banding. */
    val defaultColor: Color = Color(0.70f, 0.68f, 0.58f, 1f)
}
