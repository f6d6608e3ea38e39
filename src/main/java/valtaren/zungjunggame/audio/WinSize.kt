package valtaren.zungjunggame.audio

// ============================================================================
// Backend-neutral sound vocabulary.
//
// Cues are LOGICAL events (see SoundCues). Everything in this package is
// presentation data only.
// ============================================================================
/** How loud a proclamation wins. Scored band, not hand shape. */
enum class WinSize {
    /**
     * Declared from smallest to largest, so the ordinal order follows the score bands.
     */
    Chicken,
    Small,
    Medium,
    Big,
    Large,
    Huge,
    Epic,
}
