/*
 * Turns coach overlay actions into app intents. The ids and payload keys are defined here,
 * toIntent matches actions by id, and actionFor builds those actions from a pointer-up verdict. An
 * action that needs a payload maps to null if the payload is missing or has the wrong type, so
 * that action is dropped.
 */
package valtaren.zungjunggame.features.tutorial

import valtaren.zungjunggame.input.Intent
import valtaren.zungjunggame.render.wallbuild.WallBuildDeal
import valtaren.zungjunggame.render.wallbuild.WallBuildHandoffSnapshot
import valtaren.zungjunggame.runtime.RouteActions
import valtaren.zungjunggame.ui.ComponentAction
import valtaren.zungjunggame.ui.stack.Route

/** Coach-local dispatch IDs and payload keys, mapped to intents. */
object TutorialCoachActions : RouteActions {
    const val BACK: String = "tutorialCoach.back"
    const val PRIMARY: String = "tutorialCoach.primary"
    const val LINK: String = "tutorialCoach.link"
    const val LEAVE_COMPLETE: String = "tutorialCoach.leaveComplete"
    const val WALL_HANDOFF: String = "tutorialCoach.wallHandoff"
    const val WALL_DEAL: String = "tutorialCoach.wallDeal"

    const val KEY_HANDOFF: String = "handoff"
    const val KEY_DEAL: String = "deal"

    const val KEY_HREF: String = "href"

    /**
     * The route is not consulted, and ids not listed here return null.
     */
    override fun toIntent(route: Route, action: ComponentAction): Intent? = when (action.id) {
        BACK -> Intent.TutorialBack
        PRIMARY -> Intent.TutorialPrimary
        LINK ->
            (action.payload[KEY_HREF] as? String)?.let { Intent.TutorialOpenHref(it) }
        LEAVE_COMPLETE -> Intent.TutorialCoachLeaveComplete
        WALL_HANDOFF ->
            (action.payload[KEY_HANDOFF] as? WallBuildHandoffSnapshot)
                ?.let { Intent.TutorialWallHandoffCommitted(it) }
        WALL_DEAL ->
            (action.payload[KEY_DEAL] as? WallBuildDeal)
                ?.let { Intent.TutorialWallDealCommitted(it) }
        else -> null
    }

    /**
     * A link takes priority over back, and back over primary. So a verdict carrying a linkHref
     * always yields LINK even if its back or primary flag is also set.
     */
    fun actionFor(verdict: TutorialCoachOverlay.PointerUpResult): ComponentAction? = when {
        verdict.linkHref != null ->
            ComponentAction(LINK, mapOf(KEY_HREF to verdict.linkHref))
        verdict.back -> ComponentAction(BACK)
        verdict.primary -> ComponentAction(PRIMARY)
        else -> null
    }
}
