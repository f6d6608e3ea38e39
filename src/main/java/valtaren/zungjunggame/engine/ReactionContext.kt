/*
 * Wraps what a player reacting to a discard needs to know, built from GameState by fromState.
 */
package valtaren.zungjunggame.engine

data class ReactionContext(
    val source: ReactionSource,
    val kongRobWindow: Boolean,
    val lastDrawWasKongSupplement: Boolean,
    val liveWallSize: Int,
) {
    val sourceSeat: Int
        get() = source.seat
    val tile: Int
        get() = source.tile

    companion object {
        /**
         * Returns null outside a ReactToDiscard decision. During a kong-rob window the same last
         * discarder and tile are described as a PromotedKong source instead of a Discard.
         */
        fun fromState(state: GameState): ReactionContext? {
            if (state.decisionType != DecisionType.ReactToDiscard) return null
            val source = if (state.kongRobWindow) {
                ReactionSource.PromotedKong(seat = state.lastDiscarder, tile = state.lastDiscarded)
            } else {
                ReactionSource.Discard(seat = state.lastDiscarder, tile = state.lastDiscarded)
            }
            return ReactionContext(
                source = source,
                kongRobWindow = state.kongRobWindow,
                lastDrawWasKongSupplement = state.lastDrawWasKongSupplement,
                liveWallSize = state.liveWallSize,
            )
        }
    }
}
