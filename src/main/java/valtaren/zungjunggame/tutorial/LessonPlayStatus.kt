package valtaren.zungjunggame.tutorial

/**
 * Whether a lesson was never played, partially played, or completed.
 */
enum class LessonPlayStatus { Never, Partial, Completed }
