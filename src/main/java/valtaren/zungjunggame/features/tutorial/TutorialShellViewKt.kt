@file:JvmName("TutorialShellViewKt")

package valtaren.zungjunggame.features.tutorial

import valtaren.zungjunggame.tutorial.TutorialCatalog
import valtaren.zungjunggame.tutorial.TutorialNavEntry
import valtaren.zungjunggame.tutorial.asView

/** Project [snapshot] into the pane's pure view. */
fun tutorialShellView(snapshot: TutorialSnapshot): TutorialShellView {
    // Entries come from the catalog filtered by progress, so the selection below sees the same
    // list the pane shows.
    val entries = TutorialCatalog.navEntries(snapshot.progress.asView())
    return TutorialShellView(
        hosted = snapshot.inTutorialSession,
        entries = entries,
        currentLessonId = snapshot.currentLessonId,
        selectedLessonId = selectedLessonId(entries, snapshot.currentLessonId),
        showsBoard = snapshot.showsBoard,
        lastSpotlight = snapshot.lastSpotlight,
        quizVisible = snapshot.quizVisible,
        coachVisible = snapshot.coachVisible,
    )
}

/**
 * The lesson to prompt for: the current lesson when it still exists in the
 * column, else the column's first lesson; empty only when the column has none.
 */
fun selectedLessonId(entries: List<TutorialNavEntry>, currentLessonId: String?): String {
    // Non-lesson nav entries are dropped, so only lessons can be selected; a current lesson that
    // appears only as some other kind of entry falls back to the first lesson.
    val presentIds = entries.mapNotNull { (it as? TutorialNavEntry.Lesson)?.lessonId }
    return if (currentLessonId != null && currentLessonId in presentIds) currentLessonId
    else presentIds.firstOrNull().orEmpty()
}

/**
 * Compares [view] against the [previous] key: with no previous key both flags
 * follow [storedAbsent]; otherwise the first flag is set when the lesson or the
 * entry list changed, and the second is cleared.
 */
internal fun shellReconcile(
    previous: ShellReconcileKey?,
    view: TutorialShellView,
    storedAbsent: Boolean,
): ShellReconcile =
    if (previous == null) {
        // With no earlier key there is nothing to compare, so both flags follow whether the stored
        // value is absent.
        ShellReconcile(storedAbsent, storedAbsent)
    } else if (previous.lessonId == view.currentLessonId && previous.entries == view.entries) {
        // Same lesson and same entries: nothing changed.
        ShellReconcile(false, false)
    } else {
        // A changed lesson or entry list raises only the first flag; the second stays cleared
        // whenever a previous key exists.
        ShellReconcile(true, false)
    }
