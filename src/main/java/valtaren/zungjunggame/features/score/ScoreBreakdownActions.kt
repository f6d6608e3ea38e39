package valtaren.zungjunggame.features.score

import valtaren.zungjunggame.input.Intent
import valtaren.zungjunggame.render.handend.HandEndAction
import valtaren.zungjunggame.runtime.RouteActions
import valtaren.zungjunggame.ui.ComponentAction
import valtaren.zungjunggame.ui.stack.Route

/**
 * The breakdown overlay's route actions: names each overlay outcome (the scroll, the drag park,
 * the fold toggle, an end-of-hand choice, a pattern info tap) and lifts a resolved action into
 * the model intent it fires.
 */
object ScoreBreakdownActions : RouteActions {
    const val ACTION = "scoreBreakdown.action"
    const val SCROLL = "scoreBreakdown.scroll"
    const val PARK = "scoreBreakdown.park"
    const val FOLD = "scoreBreakdown.fold"
    /** The hand's pattern tokens' info buttons: tapping one opens the reader on that pattern's page. */
    const val PATTERN_INFO = "scoreBreakdown.patternInfo"

    const val KEY_HAND_END = "handEnd"
    const val KEY_PUBLIC_ID = "publicId"
    const val KEY_SCROLL_Y = "scrollY"
    const val KEY_PARK_X = "parkX"
    const val KEY_PARK_Y = "parkY"
    const val KEY_PAGE_ID = "pageId"

    /** Builds the scroll action for the overlay's current [offset]. */
    fun scrollActionFor(offset: Float): ComponentAction = ComponentAction(SCROLL, mapOf(KEY_SCROLL_Y to offset))

    /**
     * Names the overlay-specific parts of a resolved [verdict]: a parked drag (carrying the dropped
     * position), a fold toggle, an end-of-hand choice (with the public id when one is given), or a
     * body scroll. Returns null when none applies.
     */
    fun actionFor(verdict: ScoreBreakdownOverlay.PointerUpResult): ComponentAction? = when {
        // Checked in order: a park outranks a fold toggle, which outranks an end-of-hand choice,
        // which outranks a body scroll. One verdict yields at most one action.
        verdict.parked -> ComponentAction(PARK, mapOf(KEY_PARK_X to verdict.parkX, KEY_PARK_Y to verdict.parkY))
        verdict.foldToggle -> ComponentAction(FOLD)
        verdict.action != null -> ComponentAction(
            ACTION,
            buildMap {
                put(KEY_HAND_END, verdict.action)
                // The public id key is left out entirely when none was given, so readers must
                // handle its absence.
                verdict.publicId?.let { put(KEY_PUBLIC_ID, it) }
            },
        )
        verdict.bodyScrollY != null -> scrollActionFor(verdict.bodyScrollY)
        else -> null
    }

    override fun toIntent(
        route: Route,
        action: ComponentAction,
    ): Intent? = when (action.id) {
        // A missing or non-Float offset falls back to 0f, so a malformed payload scrolls back to
        // the top.
        SCROLL -> Intent.SetScoreBreakdownScroll(action.payload[KEY_SCROLL_Y] as? Float ?: 0f)
        // Each coordinate falls back to 0f independently when it is missing or not a Float.
        PARK -> Intent.ParkScoreBreakdown(
            action.payload[KEY_PARK_X] as? Float ?: 0f,
            action.payload[KEY_PARK_Y] as? Float ?: 0f,
        )
        FOLD -> Intent.ToggleScoreBreakdownFold
        // The page id may be null when the payload lacks a String under that key.
        PATTERN_INFO -> Intent.OpenReference(action.payload[KEY_PAGE_ID] as? String)
        ACTION -> when (action.payload[KEY_HAND_END]) {
            HandEndAction.ScoreTable -> Intent.PushRoute(Route.Modal("score_table"))
            HandEndAction.NextHand -> Intent.NextHand
            HandEndAction.NewGame -> Intent.NewGame
            HandEndAction.PlayAgain -> Intent.PlayAgain
            HandEndAction.ReturnHome -> Intent.OnlineReturnHome
            // Without a String public id this yields no intent at all.
            HandEndAction.ChallengeHands ->
                (action.payload[KEY_PUBLIC_ID] as? String)?.let { Intent.OpenShadowRankedHands(it) }
            else -> null
        }
        else -> null
    }
}
