/*
 * Models the steps of a tutorial lesson as a sealed hierarchy, so code handling a step can match
 * every kind exhaustively. Coach carries display copy and works out its focus from either an
 * explicit value or a spotlight string. Quiz checks its own consistency when built. Its content is
 * either given up front or left to a contentFactory and later filled in through withContent. The
 * remaining kinds hold a choice filter, an expected or scripted engine choice, a state predicate,
 * a page link or an end marker.
 */
package valtaren.zungjunggame.tutorial

import valtaren.zungjunggame.engine.Choice
import valtaren.zungjunggame.engine.ChoiceKind
import valtaren.zungjunggame.engine.GameState
import valtaren.zungjunggame.tutorial.slide.SlidePresentation

/** One step of a tutorial lesson. */
sealed class TutorialStep {
    /** Show explanatory copy; optionally point at board UI. */
    data class Coach(
        val bodyKey: String,
        val spotlight: String? = null,
        val diagram: TutorialDiagram = TutorialDiagram.None,
        val focus: TutorialFocus? = null,
        val presentation: SlidePresentation = SlidePresentation.standard,
        val showsBoard: Boolean = false,
        val layout: ScenarioLayoutSpec? = null,
        val revealedSeats: Set<Int>? = null,
    ) : TutorialStep() {
        /** Explicit focus, or one built from a non-blank spotlight. */
        fun resolvedFocus(): TutorialFocus? =
            focus ?: spotlight?.takeIf { it.isNotBlank() }?.let(::TutorialFocus)
    }

    data class Quiz(
        val promptKey: String,
        val kind: QuizKind,
        val options: List<QuizOption> = emptyList(),
        val correctIds: Set<String> = emptySet(),
        val bins: List<QuizBin> = emptyList(),
        val correctBins: Map<String, String> = emptyMap(),
        val diagram: TutorialDiagram = TutorialDiagram.None,
        val spotlight: String? = null,
        val confirmKey: String = "tutorial.quiz.confirm",
        val contentFactory: QuizContentFactory? = null,
        val retryAfterCorrect: Boolean = false,
        val nextKey: String = "tutorial.next",
        val tryAgainKey: String = "tutorial.quiz.try_again",
        val feedbackMode: QuizFeedbackMode = QuizFeedbackMode.defaultFor(kind),
    ) : TutorialStep() {
        /**
         * A failed check throws IllegalArgumentException, so an inconsistent quiz can never be
         * built.
         */
        init {
            require(promptKey.isNotBlank()) { "quiz prompt blank" }
            // With a factory, options and answers arrive later, so only BinAssign's bins are
            // checked now.
            if (contentFactory != null) {
                when (kind) {
                    QuizKind.MultiChoice, QuizKind.TileSelect -> Unit
                    QuizKind.BinAssign -> require(bins.isNotEmpty()) { "bin-assign needs bins" }
                }
            } else {
                require(options.isNotEmpty()) { "quiz has no options" }
                when (kind) {
                    // For example, correctIds of {"a", "b"} fails here, while {"a"} passes.
                    QuizKind.MultiChoice -> require(correctIds.size == 1) { "multi-choice needs exactly one correct id" }
                    QuizKind.TileSelect -> require(correctIds.isNotEmpty()) { "tile-select needs correctIds" }
                    QuizKind.BinAssign -> {
                        require(bins.isNotEmpty()) { "bin-assign needs bins" }
                        require(correctBins.isNotEmpty()) { "bin-assign needs correctBins" }
                        // Every key of correctBins must match some option id. The bin values are
                        // not checked against bins.
                        require(correctBins.keys.all { key -> options.any { it.id == key } }) {
                            "correctBins keys must be option ids"
                        }
                    }
                }
            }
        }

        /**
         * copy goes through the constructor again with contentFactory set to null, so the content
         * must pass the static checks above. An empty content.correctBins keeps the quiz's
         * existing mapping, and bins stays unchanged.
         */
        fun withContent(content: QuizContent): Quiz =
            copy(
                options = content.options,
                correctIds = content.correctIds,
                correctBins = content.correctBins.ifEmpty { correctBins },
                contentFactory = null,
            )
    }

    data class Gate(
        val allowKinds: Set<ChoiceKind>,
    ) : TutorialStep() {
        companion object {
            /**
             * The kinds are collected into a set, so duplicate arguments collapse to one entry.
             */
            fun kinds(vararg kinds: ChoiceKind) = Gate(kinds.toSet())

            /** Gate with no allowed kinds. */
            fun identity() = Gate(emptySet())
        }
    }

    /** Player must take a choice matching [match]. */
    data class WaitChoice(val match: ChoiceMatch) : TutorialStep()

    /** Scripted engine choice. */
    data class ScriptChoice(val choice: Choice) : TutorialStep()

    /** Game state check described by [message]. */
    data class AssertState(val message: String, val predicate: (GameState) -> Boolean) : TutorialStep()

    /** Link to a guide page by id. */
    data class LinkRef(val pageId: String) : TutorialStep()

    /**
     * A singleton step that carries no data.
     */
    data object Complete : TutorialStep()
}
