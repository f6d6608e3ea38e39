/*
 * Value holding what the tutorial pane renders, built from a snapshot by tutorialShellView.
 */
package valtaren.zungjunggame.features.tutorial

import valtaren.zungjunggame.tutorial.TutorialNavEntry

/**
 * selectedLessonId is never null; it is empty when entries contain no lesson.
 */
data class TutorialShellView(
    val hosted: Boolean,
    val entries: List<TutorialNavEntry>,
    val currentLessonId: String?,
    val selectedLessonId: String,
    val showsBoard: Boolean,
    val lastSpotlight: String?,
    val quizVisible: Boolean,
    val coachVisible: Boolean,
)
