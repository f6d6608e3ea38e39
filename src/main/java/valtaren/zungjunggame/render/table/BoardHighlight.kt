/*
 * Describes which tiles should glow on the board as an ordered list of HighlightGroup entries,
 * each with a glow colour, a location and tile types. Factories in the companion build one- or
 * two-group highlights, dedupe and sort the types, and reject empty type arrays. At render time,
 * match scans the groups in order, and the first one whose matches accepts a tile decides its
 * glow. Other queries summarise the groups: whether any prompt-style glow exists, which prompt
 * types point at the human's hand or open tiles, and a text form.
 */
package valtaren.zungjunggame.render.table

import valtaren.zungjunggame.render.seats.PlayerAreaLayout
import valtaren.zungjunggame.render.tiles.TileFocusGlow

data class BoardHighlight(val groups: List<HighlightGroup>) {

    val isEmpty: Boolean get() = groups.isEmpty()

    /**
     * Deny groups do not count; only the Prompt and Secondary glows do.
     */
    fun hasPrompt(): Boolean = groups.any { it.glow == TileFocusGlow.Prompt || it.glow == TileFocusGlow.Secondary }

    /** 黄（Prompt）グループのうち、人間側の手・公開（Open）に向くものの種別。 */
    fun handAnchorTypes(): Set<Int> {
        if (groups.isEmpty()) return emptySet()
        // A LinkedHashSet drops duplicate types across groups while keeping their first-seen
        // order.
        val out = LinkedHashSet<Int>()
        for (g in groups) {
            if (g.glow != TileFocusGlow.Prompt) continue
            // Every location is listed, so the when stays exhaustive; melds, pending discard,
            // rivers and opponent hands add nothing.
            when (g.where) {
                HighlightWhere.You, HighlightWhere.YouHand, HighlightWhere.Open -> out.addAll(g.types)
                HighlightWhere.YouMelds, HighlightWhere.PendingDiscard,
                HighlightWhere.Rivers, HighlightWhere.OpponentHand -> {}
            }
        }
        return out
    }

    /** [tileType] に一致する最初のグループを見つける（先に並んだグループが優先）。 */
    fun match(
        human: Boolean,
        region: PlayerAreaLayout.Region,
        tileType: Int,
        pendingDiscard: Boolean,
        open: Boolean,
    ): Hit? {
        // Group order is the priority. With denyPendingAndPromptYou, a tile matched by both groups
        // gets the Deny glow at index 0.
        var i = 0
        while (i < groups.size) {
            if (groups[i].matches(human, region, tileType, pendingDiscard, open)) return Hit(groups[i].glow, i)
            i++
        }
        return null
    }

    /** 一致したグループの glow と、そのグループの番号。 */
    data class Hit(val glow: TileFocusGlow, val groupIndex: Int)

    /**
     * Groups are joined by semicolons, giving for example "Prompt:You:3,5;Secondary:You:7".
     */
    fun describe(): String = groups.joinToString(";") { g ->
        "${g.glow.name}:${g.where.name}:${g.types.joinToString(",")}"
    }

    companion object {
        /**
         * Shared empty highlight; its match always returns null.
         */
        val none = BoardHighlight(emptyList())

        /** 単一の黄グループ。 */
        fun prompt(types: IntArray, where: HighlightWhere = HighlightWhere.You): BoardHighlight =
            typed(TileFocusGlow.Prompt, where, types, "prompt")

        /** 単一の赤グループ。 */
        fun deny(types: IntArray, where: HighlightWhere = HighlightWhere.You): BoardHighlight =
            typed(TileFocusGlow.Deny, where, types, "deny")

        /** 単一の青グループ。 */
        fun secondary(types: IntArray, where: HighlightWhere = HighlightWhere.You): BoardHighlight =
            typed(TileFocusGlow.Secondary, where, types, "secondary")

        /**
         * 黄（主）＋青（副）の2グループ。
         * `promptTypes` は先頭（黄）、`secondaryTypes` は2番目（青）。
         */
        fun promptAndSecondary(
            promptTypes: IntArray,
            secondaryTypes: IntArray,
            where: HighlightWhere = HighlightWhere.You,
        ): BoardHighlight {
            // Unlike typed, this requires both arrays to be non-empty and throws
            // IllegalArgumentException otherwise.
            require(promptTypes.isNotEmpty() && secondaryTypes.isNotEmpty()) {
                "promptAndSecondary needs both prompt and secondary tile types"
            }
            return BoardHighlight(
                listOf(
                    HighlightGroup(promptTypes.distinct().sorted(), TileFocusGlow.Prompt, where),
                    HighlightGroup(secondaryTypes.distinct().sorted(), TileFocusGlow.Secondary, where),
                ),
            )
        }

        /** [HighlightGroup.denyPending] のグループだけ。 */
        fun denyPending(): BoardHighlight =
            BoardHighlight(listOf(HighlightGroup.denyPending()))

        /** [HighlightGroup.denyPending] の赤に、自分（You）向けの黄グループを重ねる。 */
        fun denyPendingAndPromptYou(vararg types: Int): BoardHighlight {
            // An empty vararg would leave the prompt group with no types, so the call throws
            // instead.
            require(types.isNotEmpty()) { "prompt highlight needs at least one tile type" }
            return BoardHighlight(
                listOf(
                    HighlightGroup.denyPending(),
                    HighlightGroup(types.distinct().sorted(), TileFocusGlow.Prompt, HighlightWhere.You),
                ),
            )
        }

        /** 単一グループの共通ヘルパー。 */
        private fun typed(glow: TileFocusGlow, where: HighlightWhere, types: IntArray, what: String): BoardHighlight {
            // The label only names the factory in the exception message, as in "deny highlight
            // needs at least one tile type".
            require(types.isNotEmpty()) { "$what highlight needs at least one tile type" }
            return BoardHighlight(listOf(HighlightGroup(types.distinct().sorted(), glow, where)))
        }
    }
}
