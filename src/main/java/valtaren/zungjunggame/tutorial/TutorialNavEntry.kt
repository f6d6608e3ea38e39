/*
 * A single flat menu list that mixes chapter header rows and lesson rows, each giving a row id to
 * key it.
 */
package valtaren.zungjunggame.tutorial

/**
 * 메뉴용 — **한 리스트** 안의 챕터 머리표 또는 강의.
 */
sealed class TutorialNavEntry {
    data class ChapterHeader(
        val chapterId: String,
        val titleKey: String,
    ) : TutorialNavEntry() {
        /**
         * Chapter "basics" gives "ch:basics"; lessons use their own id unprefixed.
         */
        override val rowId: String
            get() = "ch:$chapterId"
    }

    data class Lesson(
        val lessonId: String,
        val titleKey: String,
        val status: LessonPlayStatus,
    ) : TutorialNavEntry() {
        override val rowId: String
            get() = lessonId
    }

    abstract val rowId: String
}
