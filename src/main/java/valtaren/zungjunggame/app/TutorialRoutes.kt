package valtaren.zungjunggame.app

import valtaren.zungjunggame.tutorial.TutorialRoutesPort
import valtaren.zungjunggame.ui.stack.Route
import valtaren.zungjunggame.ui.stack.Router
import valtaren.zungjunggame.ui.stack.StackState

/**
 * The concrete [TutorialRoutesPort] over this host's [Router]. Each surface is pushed when shown
 * and removed when hidden:
 *
 * - **shell** — a `Layer` pushed above the floor.
 * - **lesson** — an overlay pushed above the shell.
 * - **quiz** and **coach** — overlays pushed as content.
 */
internal fun tutorialRoutesPort(router: () -> Router?): TutorialRoutesPort {
    val shellRoute = Route.Layer("tutorial_shell")
    val lessonRoute = Route.Overlay("tutorial_lesson")
    val quizRoute = Route.Overlay("tutorial_quiz")
    val coachRoute = Route.Overlay("tutorial_coach")
    return object : TutorialRoutesPort {
        override fun showShell() {
            val r = router() ?: return
            // Already open means nothing is pushed and chrome is left untouched, so a repeated
            // show is a no-op.
            if (r.isOpen(shellRoute.key)) return
            r.pushAboveFloor(shellRoute)
            // Runs after the push, so the Reference pop in clearChrome only fires when a Reference
            // route is on top.
            clearChrome(r)
        }

        override fun hideShell() {
            router()?.remove(shellRoute.key)
        }

        override fun showLesson() {
            val r = router() ?: return
            // Anchored on the shell's key; the lesson is pushed only when not already open.
            if (!r.isOpen(lessonRoute.key)) r.pushAbove(shellRoute.key, lessonRoute)
        }

        override fun hideLesson() {
            router()?.remove(lessonRoute.key)
        }

        override fun showQuiz() {
            val r = router() ?: return
            // Quiz and coach go in as content rather than above the shell, each guarded against a
            // duplicate push.
            if (!r.isOpen(quizRoute.key)) r.pushContent(quizRoute)
        }

        override fun hideQuiz() {
            router()?.remove(quizRoute.key)
        }

        override fun showCoach() {
            val r = router() ?: return
            if (!r.isOpen(coachRoute.key)) r.pushContent(coachRoute)
        }

        override fun hideCoach() {
            router()?.remove(coachRoute.key)
        }
    }
}

// Entering the tutorial drops other chrome modals and a Reference route on top of the stack.
private fun clearChrome(current: Router) {
    current.remove(Route.Modal("confirm").key)
    current.remove(Route.Modal("settings").key)
    current.remove(Route.Modal("language_picker").key)
    current.remove(Route.Modal("game_menu").key)
    current.remove(Route.Modal("match_history").key)
    // Built from an empty state only to get the key, which is taken to match any Reference route.
    val referenceKey = Route.Reference(StackState.EMPTY).key
    // Only the top entry is checked; a Reference route lower in the stack stays.
    if (current.stack.top.route.key == referenceKey) current.pop()
}
