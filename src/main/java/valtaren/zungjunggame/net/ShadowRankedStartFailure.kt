package valtaren.zungjunggame.net

/** Distinct reasons a shadow-ranked run could not be started. */
enum class ShadowRankedStartFailure {
    Unauthorized,
    Unavailable,
    Network,
    Timeout,
    /**
     * Only produced locally, when no token is present.
     */
    NoSession,
}
