/*
 * Encodes the menu card's scroll offset and dropdown flag into a versioned string and decodes it,
 * returning null on any invalid input.
 */
package valtaren.zungjunggame.features.menu

import valtaren.zungjunggame.ui.RouteStateCodec

object GameMenuCardCodec : RouteStateCodec<GameMenuCardState> {
    override val type = "gameMenuCard"

    private const val PREFIX = "v1:"
    private const val CLOSED = "0"
    private const val OPEN = "1"

    /**
     * The flag is written only when open: scroll 3.0 gives "v1:3.0" when closed and "v1:3.0:1"
     * when open.
     */
    override fun encode(value: GameMenuCardState): String =
        "$PREFIX${value.scrollOffset}${if (value.accountDropdownOpen) ":$OPEN" else ""}"

    override fun decode(text: String): GameMenuCardState? {
        if (!text.startsWith(PREFIX)) return null
        val fields = text.removePrefix(PREFIX).split(':')
        if (fields.size > 2) return null
        val scroll = fields[0].toFloatOrNull()?.takeIf { it >= 0f && it.isFinite() } ?: return null
        // A missing second field reads as closed, so both forms decode.
        val open = when (fields.getOrElse(1) { CLOSED }) {
            OPEN -> true
            CLOSED -> false
            else -> return null
        }
        return GameMenuCardState(scroll, open)
    }
}
