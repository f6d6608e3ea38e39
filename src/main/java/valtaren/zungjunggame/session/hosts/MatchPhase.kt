package valtaren.zungjunggame.session.hosts

/**
 * Общая фаза матча, которую хост отдаёт контроллеру. Относится к матчу в
 * целом, а не к отдельной руке.
 */
enum class MatchPhase {
    /** Матч идёт. */
    Live,

    /** Матч завершён. */
    Finished,

    /** Матч прерван. */
    Aborted;

    /**
     * Finished and Aborted both count as over, so any phase added later also counts as over unless
     * it is Live.
     */
    val isOver: Boolean get() = this != Live
}
