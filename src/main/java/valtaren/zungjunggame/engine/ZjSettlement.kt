package valtaren.zungjunggame.engine

/**
 * Point settlement for a finished hand.
 *
 * On a win off another seat's discard with a hand worth more than
 * [NON_DISCARDER_CAP], non-discarders pay the cap and the discarder pays
 * the hand value plus twice the excess over the cap. Otherwise every
 * non-winner pays the full hand value.
 */
object ZjSettlement {

    const val NON_DISCARDER_CAP = 25

    /**
     * 4-seat point delta vector (sum == 0).
     * @param handValue total points the winner claims.
     * @param winnerSeat seat that closed the hand, or -1 for draw.
     * @param discarderSeat seat that fed the winning tile, or -1 for self-draw / draw.
     */
    fun computeDeltas(handValue: Int, winnerSeat: Int, discarderSeat: Int = -1): IntArray {
        val out = IntArray(4)
        // Zero or negative hand value, or a winner outside seats 0..3 (including the -1 draw),
        // returns all zeros, so a draw settles nothing.
        if (handValue <= 0 || winnerSeat !in 0..3) return out

        // discarderSeat == winnerSeat or out of range counts as self-draw:
        // non-winners pay the straight hand value, no cap.
        val isDiscard = discarderSeat in 0..3 && discarderSeat != winnerSeat
        // A hand worth exactly the cap is not capped and goes through straight pay.
        val shouldCap = isDiscard && handValue > NON_DISCARDER_CAP

        if (!shouldCap) {
            // Straight pay from everyone.
            for (s in 0 until 4) {
                if (s == winnerSeat) continue
                // Self-draw example: hand 10 gives -10 to each of three seats and +30 to the
                // winner.
                out[s] -= handValue
                out[winnerSeat] += handValue
            }
            return out
        }

        // Example: hand 30 off a discard gives excess 5, so the discarder pays 5*2+30 = 40, each
        // other non-winner pays 25, and the winner gains 90.
        val excess = handValue - NON_DISCARDER_CAP
        for (s in 0 until 4) {
            if (s == winnerSeat) continue
            val pay = when (s) {
                discarderSeat -> excess * 2 + handValue
                else -> NON_DISCARDER_CAP
            }
            // Each payment is debited and credited in the same step, so the four deltas always sum
            // to zero.
            out[s] -= pay
            out[winnerSeat] += pay
        }
        return out
    }
}
