/*
 * Converts board component actions into game intents by action id. Payload values are untyped and
 * read with safe casts, so a missing or mistyped value either drops the action or falls back to a
 * default. Park actions built from consumed releases return through toIntent as a park intent.
 */
package valtaren.zungjunggame.features.board

import valtaren.zungjunggame.engine.Choice
import valtaren.zungjunggame.input.Intent
import valtaren.zungjunggame.render.ui.ParkRelease
import valtaren.zungjunggame.runtime.RouteActions
import valtaren.zungjunggame.ui.ComponentAction
import valtaren.zungjunggame.ui.stack.Route

/**
 * Maps board [ComponentAction]s to intents. [toIntent] reads the payload fields;
 * [actionFor] builds them from a park release.
 */
object BoardActions : RouteActions {

    /** Only a consumed release that names a chrome element becomes a park action. */
    fun actionFor(release: ParkRelease): ComponentAction? {
        // An unconsumed release yields no action, even if it names a chrome element.
        if (!release.consumed) return null
        val chromeTag = release.parkChromeLabel ?: return null
        return ComponentAction(
            id = PARK,
            payload = mapOf(KEY_CHROME to chromeTag, KEY_PARK_X to release.parkX, KEY_PARK_Y to release.parkY),
        )
    }

    override fun toIntent(route: Route, action: ComponentAction): Intent? = when (action.id) {
        // A discard needs an Int tile type or it yields null. A missing visual id becomes -1 and a
        // missing drawn flag becomes false.
        DISCARD -> (action.payload[KEY_TILE_TYPE] as? Int)?.let { tileType ->
            Intent.Discard(
                tileType = tileType,
                visualId = (action.payload[KEY_VISUAL_ID] as? Int) ?: -1,
                isDrawn = (action.payload[KEY_IS_DRAWN] as? Boolean) ?: false,
            )
        }
        SCORE_BREAKDOWN -> Intent.PushRoute(Route.Modal("score_table"))
        // A choice that is absent or not a Choice drops the claim.
        CLAIM -> (action.payload[KEY_CHOICE] as? Choice)?.let(Intent::ApplyChoice)
        HINT -> Intent.Hint
        // The page id is passed on as null when it is absent or not a String.
        PATTERN_INFO -> Intent.OpenReference(action.payload[KEY_PAGE_ID] as? String)
        PARK -> {
            // A coordinate falls back to 0f when it is absent or stored as another number type,
            // such as a Double.
            val x = (action.payload[KEY_PARK_X] as? Float) ?: 0f
            val y = (action.payload[KEY_PARK_Y] as? Float) ?: 0f
            // Only these two labels become park intents. Any other label that actionFor accepted
            // yields null.
            when (action.payload[KEY_CHROME]) {
                "hint-button" -> Intent.ParkHintButton(x, y)
                "claim-row" -> Intent.ParkClaimPanel(x, y)
                else -> null
            }
        }
        else -> null
    }

    /**
     * Back on any board route opens the menu.
     */
    override fun back(route: Route): Intent = Intent.ShowMenu

    const val DISCARD = "board.discard"
    const val SCORE_BREAKDOWN = "board.scoreBreakdown"
    const val CLAIM = "board.claim"
    const val HINT = "board.hint"
    const val PATTERN_INFO = "board.patternInfo"
    /** Parks the named chrome element at the release point. */
    const val PARK = "board.park"

    const val KEY_TILE_TYPE = "tileType"
    const val KEY_VISUAL_ID = "visualId"
    const val KEY_IS_DRAWN = "isDrawn"
    const val KEY_CHOICE = "choice"
    const val KEY_PAGE_ID = "pageId"
    const val KEY_CHROME = "chrome"
    const val KEY_PARK_X = "parkX"
    const val KEY_PARK_Y = "parkY"
}
