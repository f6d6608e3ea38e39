package valtaren.zungjunggame.engine

/**
 * Describes the seat and tile a reaction responds to.
 */
sealed class ReactionSource {
    /**
     * Seat that produced the tile, never a reacting seat.
     */
    abstract val seat: Int
    /**
     * Index in the 34-tile encoding of Tiles.
     */
    abstract val tile: Int

    /** Reacting to a regular discard from [seat]. */
    data class Discard(override val seat: Int, override val tile: Int) : ReactionSource()

    /** Reacting to a promoted (extended) kong from [seat]. */
    data class PromotedKong(override val seat: Int, override val tile: Int) : ReactionSource()
}
