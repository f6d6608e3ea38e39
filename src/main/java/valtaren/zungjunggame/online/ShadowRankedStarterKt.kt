/*
 * Converts round counts to ChallengeRounds and gives the default shadow-ranked draft config.
 */
package valtaren.zungjunggame.online

import valtaren.zungjunggame.engine.GameConfig
import valtaren.zungjunggame.net.ChallengeRounds

/**
 * Only 2 gives Two; null, 0, 1, 3 or any other value gives One.
 */
fun Int?.toChallengeRounds(): ChallengeRounds = when (this) {
    2 -> ChallengeRounds.Two
    else -> ChallengeRounds.One
}

val DEFAULT_SHADOW_RANKED_DRAFT: GameConfig = GameConfig(
    rounds = 1,
    allowChickenHands = false,
)
