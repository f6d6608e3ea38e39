/*
 * Converts TutorialShellState to and from text of the form "v1:scroll:drawer:tab"; for example,
 * state (12.5, open, 0.3) encodes as "v1:12.5:1:0.3". Decoding returns null for a wrong prefix, a
 * field count other than three, a float that is missing or not finite, or a drawer flag other than
 * 1 or 0.
 */
package valtaren.zungjunggame.features.tutorial

import valtaren.zungjunggame.ui.RouteStateCodec

object TutorialShellCodec : RouteStateCodec<TutorialShellState> {
    override val type = "tutorialShell"
    private const val PREFIX = "v1:"
    override fun encode(value: TutorialShellState): String =
        "$PREFIX${value.tocScrollY}:${if (value.drawerOpen) "1" else "0"}:${value.pullTabYFrac}"

    override fun decode(text: String): TutorialShellState? {
        if (!text.startsWith(PREFIX)) return null
        val fields = text.removePrefix(PREFIX).split(":")
        if (fields.size != 3) return null

        val tocScroll = fields[0].toFloatOrNull() ?: return null
        if (!tocScroll.isFinite()) return null

        val drawerOpen = when (fields[1]) {
            "1" -> true
            "0" -> false
            else -> return null
        }

        val tabY = fields[2].toFloatOrNull() ?: return null
        if (!tabY.isFinite()) return null

        // Parsed values are clamped rather than rejected: a scroll of -4 becomes 0, and a tab
        // fraction of 1.7 becomes 1.
        return TutorialShellState(
            tocScrollY = tocScroll.coerceAtLeast(0f),
            drawerOpen = drawerOpen,
            pullTabYFrac = tabY.coerceIn(0f, 1f)
        )
    }
}
