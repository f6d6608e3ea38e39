package valtaren.zungjunggame.audio

// ============================================================================
// Sound-cue model.
//
// A SoundCue is the logical, render-independent description of a moment that
// wants a sound ("Tong claimed, I claimed it"). No pitch, no pan, no file id
// here: a cue says what happened, not how it is played.
// ============================================================================
sealed interface SoundCue {
    /**
     * A claim (Chi/Kong/Tong/Jong/Hu) was shown.
     *
     * @param stake the Tong-War urgency overlay; defaults to [ClaimStake.None].
     */
    data class Claim(
        val kind: ClaimSoundKind,
        val isMe: Boolean,
        val fromMe: Boolean,
        val stake: ClaimStake = ClaimStake.None,
    ) : SoundCue

    /**
     * The urgency sting for a contested claim ([ClaimStake.Stolen]: a
     * player's own claim was won by another) or for winning someone else's
     * claim ([ClaimStake.Thief]). A distinct cue kind, separate from [Claim].
     */
    data class Sting(val stake: ClaimStake = ClaimStake.None) : SoundCue

    /** The exhaustive-draw (流局) moment. */
    data object ExhaustiveDraw : SoundCue

    /** A tile draw; [isMe] when the drawing seat is this device's own. */
    data class Draw(
        val isMe: Boolean,
    ) : SoundCue

    /** A tile discard; [isMe] when the discarding seat is this device's own. */
    data class Discard(
        val isMe: Boolean,
    ) : SoundCue

    /** Shuffling. */
    data object QuickShuffle : SoundCue

    /** The turn timer crossed a threshold; [stage] says which one. */
    data class Timer(
        val stage: TimerStage,
    ) : SoundCue

    /**
     * Winner proclaimed: the score band, whether the winner is this device's
     * seat, and where the winning tile came from.
     */
    data class Win(
        val size: WinSize,
        val isMe: Boolean,
        val source: WinSource,
    ) : SoundCue

    /** The human player's claim window just opened. */
    data object ClaimPrompt : SoundCue

    /** The human player's claim window opened with a Hu option. */
    data object HuPrompt : SoundCue

    /** Settings sound preview. */
    data object Preview : SoundCue
}
