/*
 * Runs a shadow-ranked start request and keeps its state for callers to read through snapshot.
 * start passes the token, the config's round count and chicken-hand flag to the client, whose
 * callback sets Started or Failed. A generation counter lets a late callback from an abandoned
 * call be dropped. dispose is a reset.
 */
package valtaren.zungjunggame.online

import com.badlogic.gdx.utils.Disposable
import valtaren.zungjunggame.engine.GameConfig
import valtaren.zungjunggame.net.ChallengeStart
import valtaren.zungjunggame.net.ShadowRankedStartClient
import valtaren.zungjunggame.net.ShadowRankedStartOutcome

/** Runtime wrapper for shadow-ranked start calls. */
class ShadowRankedStarter(
    private val token: () -> String?,
    private val client: ShadowRankedStartClient = ShadowRankedStartClient(),
    private val onStarted: (ChallengeStart) -> Unit = {},
) : Disposable {
    // Incremented by each start, cancel and reset; e.g. start captures 1, cancel makes it 2, and
    // the first call's later outcome is ignored.
    private var generation: Int = 0
    private var lastConfig: GameConfig? = null
    private var state: ShadowRankedStartState = ShadowRankedStartState.Idle

    fun snapshot(): ShadowRankedStartState = state

    fun start(config: GameConfig) {
        // A second start while one is pending is dropped; from Started or Failed it begins a new
        // call.
        if (state is ShadowRankedStartState.Starting) return
        lastConfig = config
        generation += 1
        val gen = generation
        // Set before the client is called, so an outcome delivered synchronously is not
        // overwritten afterwards.
        state = ShadowRankedStartState.Starting
        client.start(
            token = token(),
            rounds = config.rounds.toChallengeRounds(),
            allowChicken = config.allowChickenHands,
        ) { outcome ->
            // Ignore outcomes of calls superseded by cancel/reset/restart.
            if (gen != generation) return@start
            when (outcome) {
                is ShadowRankedStartOutcome.Started -> {
                    state = ShadowRankedStartState.Started(outcome.start)
                    onStarted(outcome.start)
                }
                is ShadowRankedStartOutcome.Failed -> {
                    state = ShadowRankedStartState.Failed(outcome.failure)
                }
            }
        }
    }

    fun cancel() {
        if (state !is ShadowRankedStartState.Starting) return
        generation += 1
        state = ShadowRankedStartState.Idle
    }

    fun retry() {
        if (state !is ShadowRankedStartState.Failed) return
        val config = lastConfig ?: return
        start(config)
    }

    fun reset() {
        generation += 1
        lastConfig = null
        state = ShadowRankedStartState.Idle
    }

    override fun dispose() {
        reset()
    }
}
