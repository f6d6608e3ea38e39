package valtaren.zungjunggame.net

/** How a settled match ended, from the server's vocabulary. */
enum class MatchStatus {
    /** Played to the end. */
    Finished,

    /** A player left. */
    Left,

    /** The match was aborted. */
    Aborted,
}
