package valtaren.zungjunggame.features.tutorial

/**
 * The shell's answer to an operator: every verdict carries the
 * [TutorialShellState] the pane renders next, and a lesson pick additionally
 * names the chosen lesson.
 */
sealed interface TutorialShellVerdict {
    val state: TutorialShellState
    /** No lesson pick; paint [state]. */
    data class Changed(override val state: TutorialShellState) : TutorialShellVerdict
    /** A lesson pick: paint [state]; [lessonId] names the chosen lesson. */
    data class Select(
        val lessonId: String,
        override val state: TutorialShellState,
    ) : TutorialShellVerdict
}
