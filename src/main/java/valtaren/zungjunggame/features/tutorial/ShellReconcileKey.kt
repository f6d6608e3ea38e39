package valtaren.zungjunggame.features.tutorial

import valtaren.zungjunggame.tutorial.TutorialNavEntry

/** Current lesson id plus the nav entries of a shell view. */
internal data class ShellReconcileKey(
    val lessonId: String?,
    val entries: List<TutorialNavEntry>,
) {
    /**
     * Builds the key from a view so two views with equal lesson and entries compare equal.
     */
    constructor(view: TutorialShellView) : this(view.currentLessonId, view.entries)
}
