package valtaren.zungjunggame.tutorial

import valtaren.zungjunggame.state.StateKey

/**
 * Stored under tutorial/progress; when nothing is stored, EMPTY is used, so every lesson reads as
 * Never.
 */
val TutorialProgressKey: StateKey<TutorialProgressState> = StateKey(
    domain = "tutorial",
    slot = "progress",
    schema = TutorialProgressSchema,
    default = { TutorialProgressState.EMPTY },
)

/** 진행 상태를 읽기 전용 [TutorialProgressView]로 감싼다. */
fun TutorialProgressState.asView(): TutorialProgressView = TutorialProgressStateView(this)

private data class TutorialProgressStateView(private val state: TutorialProgressState) : TutorialProgressView {
    override fun isCompleted(lessonId: String): Boolean = lessonId in state.completed

    // A lesson with no requires is always unlocked.
    override fun isUnlocked(lesson: LessonDef): Boolean =
        lesson.requires.isEmpty() || lesson.requires.all { it in state.completed }

    // Completed is checked first, so an id in both sets reports Completed, not Partial.
    override fun playStatus(lessonId: String): LessonPlayStatus = when {
        lessonId in state.completed -> LessonPlayStatus.Completed
        lessonId in state.started -> LessonPlayStatus.Partial
        else -> LessonPlayStatus.Never
    }
}
