package valtaren.zungjunggame.audio

/** Concrete playback parameters for one cue. */
data class SoundSpec(
    /** Semantic sample id. */
    val sampleId: String,
    val gain: Float = 1f,
    val pitch: Float = 1f,
    /** -1 (full left) … +1 (full right); 0 is centre. */
    val pan: Float = 0f,
    /** Delay in ms before this spec's playback starts; 0 = play immediately. */
    val delayMs: Int = 0,
)
