package valtaren.zungjunggame.audio

/** How urgent the turn timer is, as of a clock tick. */
enum class TimerStage {
    /** First threshold: gentle reminder. */
    Warn,

    /** Later threshold, still counting. */
    Urgent,

    /** Reached zero. */
    Expired,
}
