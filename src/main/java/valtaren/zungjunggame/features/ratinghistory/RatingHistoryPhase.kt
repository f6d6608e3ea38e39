/*
 * The states the chart can show; the component's phaseFor picks one per draw.
 */
package valtaren.zungjunggame.features.ratinghistory

/**
 * The rating-history route's phases.
 */
enum class RatingHistoryPhase {
    Loading,

    Empty,

    EmptyView,

    Unavailable,

    NotReady,

    Pending,

    Error,

    Ready
}
