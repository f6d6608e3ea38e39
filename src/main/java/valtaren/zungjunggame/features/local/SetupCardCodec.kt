/*
 * Serializes the setup card's draft and scroll into a versioned, colon-separated string and parses
 * it back, returning null when any field is malformed.
 */
package valtaren.zungjunggame.features.local

import valtaren.zungjunggame.engine.GameConfig
import valtaren.zungjunggame.ui.RouteStateCodec

object SetupCardCodec : RouteStateCodec<SetupCardState> {
    override val type = "setupCard"

    private const val PREFIX = "v1:"
    private const val UNLIMITED = "unlimited"

    /**
     * A null round count is written as the unlimited token. For example, 8 rounds, no chicken
     * hands and scroll 12.5 give "v1:8:false:12.5".
     */
    override fun encode(value: SetupCardState): String =
        "$PREFIX${value.draft.rounds ?: UNLIMITED}:${value.draft.allowChickenHands}:${value.scroll}"

    override fun decode(text: String): SetupCardState? {
        if (!text.startsWith(PREFIX)) return null
        val parts = text.removePrefix(PREFIX).split(':')
        if (parts.size != 3) return null
        // Zero or negative counts are rejected, so only the token means unlimited.
        val rounds = if (parts[0] == UNLIMITED) null else (parts[0].toIntOrNull() ?: return null).also {
            if (it <= 0) return null
        }
        val hands = parts[1].toBooleanStrictOrNull() ?: return null
        val scroll = parts[2].toFloatOrNull()?.takeIf { it >= 0f && it.isFinite() } ?: return null
        return SetupCardState(GameConfig(rounds, hands), scroll)
    }
}
