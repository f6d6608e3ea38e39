package valtaren.zungjunggame.audio

/**
 * Which stake sting, if any, plays ahead of a claim's own sound (see [SoundCue.Claim]).
 */
enum class ClaimStake {
    /** Plays the victim sting. */
    Stolen,

    /** Plays the thief sting. */
    Thief,

    /** No sting. */
    None,
}
