/*
 * Describes one tutorial highlight rule: a tile-type filter joined with a table location, plus the
 * outline glow for tiles that pass both. The constructor rejects a glow whose isTutorialOutline()
 * is false and any type outside 0..33; an empty types list accepts every type.
 */
package valtaren.zungjunggame.render.table

import valtaren.zungjunggame.render.seats.PlayerAreaLayout
import valtaren.zungjunggame.render.tiles.TileFocusGlow

/**
 * One conjunction of [HighlightWhere] and optional tile types.
 */
data class HighlightGroup(
    val types: List<Int>,
    val glow: TileFocusGlow,
    val where: HighlightWhere,
) {
    init {
        require(glow.isTutorialOutline()) { "glow $glow is not a tutorial outline" }
        types.forEach { require(it in 0..33) { "tile type $it out of 0..33" } }
    }

    fun matches(
        human: Boolean,
        region: PlayerAreaLayout.Region,
        tileType: Int,
        pendingDiscard: Boolean,
        open: Boolean,
    ): Boolean {
        if (!acceptsType(tileType)) return false
        return when (where) {
            HighlightWhere.You -> human && region != PlayerAreaLayout.Region.River
            HighlightWhere.YouHand ->
                human && (region == PlayerAreaLayout.Region.Hand || region == PlayerAreaLayout.Region.Drawn)
            HighlightWhere.YouMelds -> human && region == PlayerAreaLayout.Region.Meld
            // Seat and region are ignored here; only the caller's pendingDiscard flag decides.
            HighlightWhere.PendingDiscard -> pendingDiscard
            HighlightWhere.Rivers -> region == PlayerAreaLayout.Region.River
            // Unlike You, this also accepts the human's own River tiles, since any human tile
            // passes.
            HighlightWhere.Open -> open || human
            HighlightWhere.OpponentHand ->
                !human && (region == PlayerAreaLayout.Region.Hand || region == PlayerAreaLayout.Region.Drawn)
        }
    }

    private fun acceptsType(tileType: Int): Boolean =
        types.isEmpty() || types.any { it == tileType }

    companion object {
        /**
         * Deny glow on the pending discard, of any type because the types list is empty.
         */
        fun denyPending(): HighlightGroup =
            HighlightGroup(emptyList(), TileFocusGlow.Deny, HighlightWhere.PendingDiscard)
    }
}
