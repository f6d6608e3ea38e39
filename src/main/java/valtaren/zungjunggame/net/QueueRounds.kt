package valtaren.zungjunggame.net

/** Rounds a player can queue for. */
internal enum class QueueRounds { One, Two, Either }
