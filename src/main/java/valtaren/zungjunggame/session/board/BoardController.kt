package valtaren.zungjunggame.session.board

import valtaren.zungjunggame.audio.SoundCue
import valtaren.zungjunggame.engine.Choice
import valtaren.zungjunggame.engine.ChoiceKind
import valtaren.zungjunggame.engine.ChoiceList
import valtaren.zungjunggame.engine.GameState
import valtaren.zungjunggame.engines.PlayingEngine
import kotlin.random.Random

/**
 * Applies gated legal choices to a game state and forwards each apply to the event emitter.
 */
class BoardController(
    /** Filter applied to the legal choices before any apply. */
    var gate: ChoiceGate = ChoiceGate.identity,

    /** Captures the state before each apply and emits the resulting events. */
    private val emitter: LocalEventEmitter = LocalEventEmitter.headless(),
) {
    /** Current full legal choices from the state. */
    fun legalChoices(state: GameState): List<Choice> = state.enumerateChoices().asList()

    /** Delegates presentation for the current idle state to the emitter. */
    fun tryPresent(boardIdle: Boolean): Boolean = emitter.tryPresent(boardIdle)

    /** Whether the emitter still needs a frame to present. */
    fun needsPresentFrame(): Boolean = emitter.needsPresentFrame()

    /** Drains the sound cues queued by the emitter. */
    fun consumePendingSoundCues(): List<SoundCue> = emitter.consumePendingSoundCues()

    /**
     * The state must be captured before applyChoice mutates it, so the emitter can compare before
     * and after.
     */
    private fun commit(state: GameState, choice: Choice) {
        val before = emitter.capture(state)
        state.applyChoice(choice)
        emitter.emit(before, choice, state)
    }

    /** Current legal choices after the gate filter. */
    fun allowedChoices(state: GameState): List<Choice> = gate.filter(legalChoices(state))

    /**
     * Applies the first allowed choice matching [requested] by kind and payload.
     * Returns false when no allowed choice matches.
     */
    fun tryApply(state: GameState, requested: Choice): Boolean {
        val allowed = allowedChoices(state)
        // Matching is by kind and payload, so the instance actually applied is the allowed one,
        // not the caller's.
        val chosen = allowed.firstOrNull { matches(it, requested) } ?: return false
        commit(state, chosen)
        return true
    }

    /**
     * Applies the allowed discard of the given tile type. Returns false for a negative tile type
     * or when no allowed discard matches.
     */
    fun tryApplyDiscard(state: GameState, tileType: Int): Boolean {
        if (tileType < 0) return false
        // Only a Discard of the exact tile type qualifies; any other kind carrying the same tile
        // is ignored.
        val selection = allowedChoices(state).firstOrNull {
            it.kind == ChoiceKind.Discard && it.tile() == tileType
        } ?: return false
        commit(state, selection)
        return true
    }

    /**
     * When the only reaction is a trivial pass, applies the allowed Pass; otherwise lets the engine
     * pick among the allowed choices, clamping its index into range. Returns false when nothing
     * could be applied.
     */
    fun tryApplyEngineOrTrivialPass(state: GameState, engine: PlayingEngine, rng: Random): Boolean {
        val legal = state.enumerateChoices()
        if (legal.isEmpty()) return false
        // The trivial-pass check uses the full legal list, but the Pass must still get through the
        // gate; if the gate removes it, nothing is applied.
        if (state.isTrivialPassOnlyReaction(legal)) {
            val pass = allowedChoices(state).firstOrNull { it.kind == ChoiceKind.Pass }
                ?: return false
            commit(state, pass)
            return true
        }
        val allowed = allowedChoices(state)
        // If the gate filters out every legal choice, the engine is never consulted.
        if (allowed.isEmpty()) return false
        val engineChoices = toChoiceList(allowed)
        val decision = engine.select(state, engineChoices, rng)
        // The range is never empty here because allowed is non-empty; an out-of-range engine index
        // falls to the first or last choice, e.g. 5 with 3 choices picks index 2.
        val idx = decision.choiceIndex.coerceIn(0, engineChoices.size - 1)
        commit(state, engineChoices.get(idx))
        return true
    }

    companion object {
        /** Choice equality by kind and payload. */
        fun matches(a: Choice, b: Choice): Boolean = a.kind == b.kind && a.payload == b.payload

        fun toChoiceList(choices: List<Choice>): ChoiceList =
            ChoiceList().also { list -> choices.forEach(list::pushBack) }
    }
}
