/*
 * Builds deterministic sample positions. canonicalWall shuffles a full 136-tile wall from a given
 * Random, and buildPungPosition replays seeded walls until the human seat faces a discard it can
 * pung.
 */
package valtaren.zungjunggame.tutorial.samples

import valtaren.zungjunggame.engine.ChoiceKind
import valtaren.zungjunggame.engine.DecisionType
import valtaren.zungjunggame.engine.GameState
import kotlin.random.Random

/** Sample game positions for tutorial scenarios. */
object SampleScenarios {

    /** Four copies of each of the 34 tile types, shuffled with [rng]. */
    fun canonicalWall(rng: Random): IntArray {
        // Dividing the index by 4 gives four copies of each type: indices 0–3 are type 0 and
        // 132–135 are type 33.
        val wall = IntArray(136) { it / 4 }
        for (i in 135 downTo 1) {
            // Fisher–Yates swap with j in 0..i, so one seed always yields the same wall.
            val j = rng.nextInt(i + 1)
            val t = wall[i]; wall[i] = wall[j]; wall[j] = t
        }
        return wall
    }

    data class PungPosition(
        val state: GameState,
        val tile: Int,
        val discarder: Int,
    )

    /**
     * Deals canonical walls until [humanSeat] can pung another seat's
     * discard, and returns the position where the human reacts to it.
     */
    fun buildPungPosition(humanSeat: Int = 0, maxSeeds: Int = 5000): PungPosition {
        /**
         * Seeds are tried from 0 upward, so the position found is reproducible; after maxSeeds
         * misses the search throws.
         */
        for (seed in 0 until maxSeeds) {
            val wall = canonicalWall(Random(seed.toLong()))
            for (east in 0 until 4) {
                // The discard has to come from another seat, so the human seat never plays this
                // role.
                if (east == humanSeat) continue
                val s = GameState.fromWallOrder(wall, east)
                if (s.currentPlayer != east) continue
                for (d in s.enumerateChoices().asList().filter { it.kind == ChoiceKind.Discard }) {
                    val tile = d.tile()
                    // A pung needs two matching tiles already in hand.
                    if (s.players[humanSeat].concealed[tile] < 2) continue
                    // Work on a copy so that s stays unchanged for the next discard.
                    val trial = s.copy()
                    trial.applyChoice(d)
                    // Let the other seats pass until the human seat reacts.
                    if (trial.decisionType != DecisionType.ReactToDiscard) continue
                    // Caps the passes at 8; the loop also stops if no Pass choice exists.
                    var guard = 0
                    while (trial.decisionType == DecisionType.ReactToDiscard &&
                        trial.currentPlayer != humanSeat && guard++ < 8
                    ) {
                        val pass = trial.enumerateChoices().asList().firstOrNull { it.kind == ChoiceKind.Pass }
                            ?: break
                        trial.applyChoice(pass)
                    }
                    if (trial.currentPlayer != humanSeat) continue
                    if (trial.decisionType != DecisionType.ReactToDiscard) continue
                    val canPung = trial.enumerateChoices().asList().any {
                        it.kind == ChoiceKind.Pung && it.tile() == tile
                    }
                    if (canPung) return PungPosition(trial, tile, east)
                }
            }
        }
        error("could not find pung demo position within $maxSeeds seeds")
    }
}
