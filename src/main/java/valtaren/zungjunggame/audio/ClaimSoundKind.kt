package valtaren.zungjunggame.audio

/**
 * Which of the three claim sounds a claim plays.
 */
enum class ClaimSoundKind { Chow, Pung, Kong }
