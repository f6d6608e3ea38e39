/*
 * Maps tutorial shell actions to navigation intents: a lesson selection becomes TutorialSelect
 * with its id, while the back action and outside taps become Back.
 */
package valtaren.zungjunggame.features.tutorial

import valtaren.zungjunggame.input.Intent
import valtaren.zungjunggame.runtime.RouteActions
import valtaren.zungjunggame.ui.ComponentAction
import valtaren.zungjunggame.ui.stack.Route

object TutorialShellActions : RouteActions {
    const val NAV_SELECT = "tutorialShell.navSelect"
    const val BACK = "tutorialShell.back"
    const val KEY_LESSON_ID = "lessonId"

    fun navSelect(lessonId: String): ComponentAction =
        ComponentAction(NAV_SELECT, mapOf(KEY_LESSON_ID to lessonId))

    override fun toIntent(route: Route, action: ComponentAction): Intent? = when (action.id) {
        // A missing or non-String lessonId yields null, so no intent is raised.
        NAV_SELECT -> (action.payload[KEY_LESSON_ID] as? String)?.let(Intent::TutorialSelect)
        BACK -> Intent.Back
        else -> null
    }

    /**
     * Changed verdicts only carry state and emit no action.
     */
    fun actionFor(verdict: TutorialShellVerdict): ComponentAction? = when (verdict) {
        is TutorialShellVerdict.Changed -> null
        is TutorialShellVerdict.Select -> navSelect(verdict.lessonId)
    }

    override fun outside(): Intent = Intent.Back
}
