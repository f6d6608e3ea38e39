package valtaren.zungjunggame.features.tutorial

import valtaren.zungjunggame.tutorial.TutorialProgressState

data class TutorialSnapshot(
    val progress: TutorialProgressState,
    val currentLessonId: String?,
    val showsBoard: Boolean,
    val lastSpotlight: String?,
    val quizVisible: Boolean,
    val coachVisible: Boolean,
    val inTutorialSession: Boolean,
    /** What the shell needs from the coach; absent by default. */
    val coach: TutorialCoachSnapshot = TutorialCoachSnapshot.absent,
    /** The quiz pane content; absent by default. */
    val quiz: TutorialQuizSnapshot = TutorialQuizSnapshot.Absent,
    /** The board's table chrome; absent by default. */
    val table: TutorialTableChrome = TutorialTableChrome.Absent,
) {
    /**
     * Absent leaves coach, quiz and table at their own Absent defaults, with empty progress and no
     * current lesson.
     */
    companion object {
        /** No tutorial session in flight: nothing hosted, nothing shown. */
        val Absent: TutorialSnapshot = TutorialSnapshot(
            progress = TutorialProgressState.EMPTY,
            currentLessonId = null,
            showsBoard = false,
            lastSpotlight = null,
            quizVisible = false,
            coachVisible = false,
            inTutorialSession = false,
        )
    }
}
