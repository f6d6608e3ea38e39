package valtaren.zungjunggame.net

/** Rounds a player can queue for. */
enum class QueueRounds { One, Two, Either }
