package valtaren.zungjunggame.net

/** One framed visual event on the wire. */
sealed class PresentationEventWire {
    data class Discard(
        val seat: Int,
        val tile: Int,
        /** Slot index of the discarded tile, or null when not given. */
        val slotIndex: Int? = null,
        /** Whether the discarded tile is the just-drawn one. */
        val isDrawn: Boolean = false,
    ) : PresentationEventWire()
    /**
     * A null tile means the face is hidden, so a null here must not be read as a real tile value.
     */
    data class Draw(
        val seat: Int,
        /** The drawn tile, or null when its face is not revealed. */
        val tile: Int? = null,
    ) : PresentationEventWire()
    /**
     * Bidders defaults to an empty list, so a claim with no competing bids needs no list.
     */
    data class Claim(
        val seat: Int,
        val sourceSeat: Int,
        val kind: String,
        val tiles: List<Int>,
        val bidders: List<ClaimBidderWire> = emptyList(),
    ) : PresentationEventWire()
    data class Kong(val seat: Int, val kind: String, val tiles: List<Int>) : PresentationEventWire()
    data class ReactionHu(
        val seat: Int,
        val sourceSeat: Int,
        val tiles: List<Int>,
        val bidders: List<ClaimBidderWire> = emptyList(),
    ) : PresentationEventWire()
    /**
     * Both fields default to null, so a hand that ends with no winner can be sent with no
     * arguments.
     */
    data class HandEnd(val winnerSeat: Int? = null, val winSource: Int? = null) : PresentationEventWire()
}
