/*
 * Converts pointer verdicts from the starting-level card into action ids, then turns those ids
 * into StartingLevelPick intents that carry a level name.
 */
package valtaren.zungjunggame.features.auth

import valtaren.zungjunggame.input.Intent
import valtaren.zungjunggame.runtime.RouteActions
import valtaren.zungjunggame.ui.ComponentAction
import valtaren.zungjunggame.ui.stack.Route

/**
 * Maps card hits to semantic action ids and resolves them into feature
 * [Intent]s.
 */
internal object StartingLevelActions : RouteActions {
    const val NOVICE = "startingLevel.novice"
    const val STRONG = "startingLevel.strong"
    const val AMATEUR = "startingLevel.amateur"

    fun actionFor(verdict: StartingLevelOverlay.PointerResult): ComponentAction? = when (verdict) {
        StartingLevelOverlay.PointerResult.Novice -> ComponentAction(NOVICE)
        StartingLevelOverlay.PointerResult.Amateur -> ComponentAction(AMATEUR)
        StartingLevelOverlay.PointerResult.Strong -> ComponentAction(STRONG)
        // A miss produces no action, so nothing is resolved further.
        StartingLevelOverlay.PointerResult.None -> null
    }

    /**
     * Each known id maps to its lowercase level name, and any other id yields null.
     */
    override fun toIntent(route: Route, action: ComponentAction): Intent? = when (action.id) {
        NOVICE -> Intent.StartingLevelPick("novice")
        STRONG -> Intent.StartingLevelPick("strong")
        AMATEUR -> Intent.StartingLevelPick("amateur")
        else -> null
    }
}
