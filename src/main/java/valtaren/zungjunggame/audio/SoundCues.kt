package valtaren.zungjunggame.audio

import valtaren.zungjunggame.session.online.ClaimBidder

// ============================================================================
// Cue derivation — table state → semantic cues.
//
// Pure mappings only: callers pass the values a table transition already
// carries, and the player's own seat defines "mine".
// ============================================================================
object SoundCues {
    /**
     * Win size bands from the hand score. Scores of 1 or less fold into the
     * lowest band; the top band is open-ended.
     */
    fun winSizeFor(handScore: Int): WinSize = when {
        // Scores of zero and below land here too. Each band's upper bound is exclusive: a score of
        // 10 gives Medium and 300 gives Epic.
        handScore <= 1 -> WinSize.Chicken

        handScore < 10 -> WinSize.Small

        handScore < 30 -> WinSize.Medium

        handScore < 60 -> WinSize.Big

        handScore < 120 -> WinSize.Large

        handScore < 300 -> WinSize.Huge

        else -> WinSize.Epic
    }

    fun win(handScore: Int, winnerSeat: Int, winSource: Int, mySeat: Int, ): SoundCue.Win = SoundCue.Win(
        winSizeFor(handScore),
        winnerSeat == mySeat,
        when {
            // Any negative source means self-draw, so this test runs before the seat comparison.
            winSource < 0 -> WinSource.SelfDraw

            winSource == mySeat -> WinSource.FromMe

            else -> WinSource.FromOther
        },
    )

    /**
     * The Tong-War stake overlay derived from a resolved claim window's
     * bidders. Fewer than two distinct bidder seats means no stake.
     *
     * [ClaimStake.Stolen] when this device's own seat bid and a DIFFERENT
     * seat won it. [ClaimStake.Thief] when this device's own seat IS the
     * winning bidder of a contested window.
     */
    fun stakeOf(winnerSeat: Int, bidders: List<ClaimBidder>, mySeat: Int, ): ClaimStake {
        // Collected into a set so that repeated bids from one seat count once; two bids from seat
        // 2 alone give size 1 and no stake.
        val bidderSeats = bidders.mapTo(mutableSetOf()) { it.seat }

        return when {
            bidderSeats.size < 2 -> ClaimStake.None

            // Checked before Thief, so a seat that bid and lost gets Stolen; the None guard above
            // already means at least two seats bid.
            mySeat in bidderSeats && mySeat != winnerSeat -> ClaimStake.Stolen

            // Reached only when my seat won a window with two or more bidder seats.
            mySeat == winnerSeat -> ClaimStake.Thief

            else -> ClaimStake.None
        }
    }

    fun claim(
        kind: ClaimSoundKind,
        claimantSeat: Int,
        sourceSeat: Int,
        mySeat: Int,
        stake: ClaimStake,
    ): SoundCue.Claim = SoundCue.Claim(
        kind,
        claimantSeat == mySeat,
        sourceSeat == mySeat,
        stake,
    )

    /**
     * A claim prompt opening: a Hu offer gives [SoundCue.HuPrompt], any other
     * option [SoundCue.ClaimPrompt]. Off the claim panel, no prompt cue.
     */
    fun claimPrompt(isClaimPanel: Boolean, offersHu: Boolean, ): SoundCue? = when {
        // Returns null rather than a silent cue, so callers must skip playback.
        !isClaimPanel -> null

        offersHu -> SoundCue.HuPrompt

        else -> SoundCue.ClaimPrompt
    }

    fun draw(seat: Int, mySeat: Int): SoundCue.Draw = SoundCue.Draw(seat == mySeat)

    fun discard(seat: Int, mySeat: Int): SoundCue.Discard = SoundCue.Discard(seat == mySeat)

    fun timer(stage: TimerStage): SoundCue.Timer = SoundCue.Timer(stage)
}
