package valtaren.zungjunggame.render.hint

import valtaren.zungjunggame.engine.Choice

/**
 * Hint highlight state for the playing screen.
 */
sealed class HintUi {
    data object Off : HintUi()

    data class Active(
        /** Choices to highlight. */
        val choices: List<Choice>,
    ) : HintUi() {
        /**
         * Constructing Active with an empty list throws IllegalArgumentException, so callers must
         * switch to Off instead.
         */
        init {
            require(choices.isNotEmpty()) { "Active hint needs at least one choice" }
        }
    }

    /**
     * Hint state once the hint is exhausted; still carries the choices to highlight.
     */
    data class Exhausted(
        /** Choices to highlight. */
        val choices: List<Choice>,
    ) : HintUi() {
        init {
            require(choices.isNotEmpty()) { "Exhausted hint needs at least one choice" }
        }
    }

    /**
     * Off yields an empty list; Active and Exhausted always yield a non-empty list, because their
     * constructors reject empty choices.
     */
    fun highlightedChoices(): List<Choice> =
        when (this) {
            Off -> emptyList()
            is Active -> choices
            is Exhausted -> choices
        }
}
