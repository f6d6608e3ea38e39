package valtaren.zungjunggame.tutorial

/** 튜토리얼 진행 상태의 읽기 전용 뷰. */
interface TutorialProgressView {
    /**
     * Only completed ids count here; started alone gives false.
     */
    fun isCompleted(lessonId: String): Boolean

    /** 선행 레슨(requires)을 모두 완료했으면 해금. */
    fun isUnlocked(lesson: LessonDef): Boolean

    /** 완료 > 부분 > 미플레이. */
    fun playStatus(lessonId: String): LessonPlayStatus
}
