/*
 * Holds the tutorial's completed and started lesson sets in memory, writes every change through to
 * a persistent state slot, and answers status and unlock queries. Reads use the copy loaded once
 * at construction, so changes made to the slot elsewhere are not seen. A separate read-only view
 * gives the same answers over a plain state snapshot. The state key names where progress is stored
 * and defaults to the empty state.
 */
package valtaren.zungjunggame.tutorial

import valtaren.zungjunggame.state.StateKey
import valtaren.zungjunggame.state.StateSlot

/**
 * 튜토리얼 진행(완료셋 + 시작셋) — 한 [StateSlot]의 짧은 브리지.
 * `Partial` = 시작했지만 아직 완료하지 않은 강의.
 */
class TutorialProgress(private val slot: StateSlot<TutorialProgressState>) : TutorialProgressView{

    private var state = slot.requireValue()
    fun completedIds(): Set<String> = state.completed
    fun startedIds(): Set<String> = state.started
    override fun isCompleted(lessonId: String): Boolean = lessonId in state.completed
    fun isStarted(lessonId: String): Boolean = lessonId in state.started
    /**
     * Completed is checked first, so a lesson in both sets reports Completed.
     */
    override fun playStatus(lessonId: String): LessonPlayStatus = when {
                isCompleted(lessonId) -> LessonPlayStatus.Completed
                isStarted(lessonId) -> LessonPlayStatus.Partial
                else -> LessonPlayStatus.Never
            }
    /**
     * A lesson with no requirements is always unlocked, since all on an empty list is true.
     */
    override fun isUnlocked(lesson: LessonDef): Boolean = lesson.requires.all { it in state.completed }

    fun markStarted(lessonId: String) {
        if (lessonId.isBlank()) return
        if (lessonId in state.started) return
        update(state.copy(started = state.started + lessonId))
    }

    fun markCompleted(lessonId: String) {
        if (lessonId.isBlank()) return
        // Completing also adds the id to started, so completed stays a subset of started; the
        // write is skipped only when both sets already contain it.
        if (lessonId in state.completed && lessonId in state.started) return
        update(state.copy(
                    completed = state.completed + lessonId,
                    started = state.started + lessonId,
                ),
            )
    }

    fun clear() {
        if (state == TutorialProgressState.EMPTY) return
        update(
            TutorialProgressState.EMPTY,
        )
    }

    fun snapshot(): TutorialProgressState = state

    /**
     * The cache and the slot are updated together, so later reads match what was stored.
     */
    private fun update(updated: TutorialProgressState) {
        state = updated
        slot.set(updated)
    }
}

val tutorialProgressKey: StateKey<TutorialProgressState> = StateKey(
    namespace = "tutorial",
    name = "progress",
    schema = TutorialProgressSchema,
    default = { TutorialProgressState.EMPTY },
)

/** 진행 상태를 읽기 전용 [TutorialProgressView]로 감싼다. */
fun TutorialProgressState.asView(): TutorialProgressView = TutorialProgressStateView(this)

private data class TutorialProgressStateView(private val state: TutorialProgressState) : TutorialProgressView {
    override fun isCompleted(lessonId: String): Boolean = lessonId in state.completed

    override fun isUnlocked(lesson: LessonDef): Boolean =
        lesson.requires.isEmpty() || lesson.requires.all { it in state.completed }

    override fun playStatus(lessonId: String): LessonPlayStatus = when {
        lessonId in state.completed -> LessonPlayStatus.Completed
        lessonId in state.started -> LessonPlayStatus.Partial
        else -> LessonPlayStatus.Never
    }
}
