package valtaren.zungjunggame.ui.stack

/** Whose rating history a Route shows: Self or a named player. */
sealed interface RatingHistoryTarget {
  /** The signed-in player's own history. */
  data object Self : RatingHistoryTarget

  /** Another player by `historyId`. */
  data class Player(val historyId: String) : RatingHistoryTarget
}
