package valtaren.zungjunggame.session.online

import valtaren.zungjunggame.session.table.TableViewState

/**
 * Each subclass is one narrated table change; a diff that fits none of them is sent as a
 * SnapshotSync carrying the whole TableViewState.
 */
sealed class PresentationTransition {
    data class Draw(val seat: Int) : PresentationTransition()

    /** [slotIndex] non-null ⇒ discard from hand slot; combined with [isDrawn] for drawn-tile visuals. */
    data class Discard(
        val seat: Int,
        val slotIndex: Int? = null,
        val isDrawn: Boolean = false,
    ) : PresentationTransition()

    /**
     * bidders lists every ClaimBidder that competed for the discard, not only the winning seat.
     */
    data class Claim(
        val seat: Int,
        val sourceSeat: Int,
        val kind: String,
        val bidders: List<ClaimBidder>,
    ) : PresentationTransition()

    /** Reaction-phase Hu where [sourceSeat] (discarderSeat) is separate from [winnerSeat] (actor). */
    data class ReactionHu(
        val winnerSeat: Int,
        val sourceSeat: Int,
        val bidders: List<ClaimBidder>,
    ) : PresentationTransition()

    data class DeclareKong(val seat: Int) : PresentationTransition()
    /**
     * Both fields default to null, so HandEnd() describes a hand that ended without a winner.
     */
    data class HandEnd(val winnerSeat: Int? = null, val winSource: Int? = null) : PresentationTransition()

    /** Escape hatch when a diff cannot be narrated semantically. */
    data class SnapshotSync(val snapshot: TableViewState) : PresentationTransition()
}
