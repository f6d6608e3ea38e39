/*
 * Maps settings overlay verdicts to component actions, and those actions to Intents for the
 * settings route. actionFor turns a SettingsVerdict into a ComponentAction carrying one of the id
 * constants and an optional payload, logging each mapping. toIntent later reads the same id and
 * payload back. Back dismisses settings directly, while a press outside gives the generic Back
 * intent.
 */
package valtaren.zungjunggame.features.settings

import valtaren.zungjunggame.input.Intent
import valtaren.zungjunggame.input.TouchDiagnostics
import valtaren.zungjunggame.net.NotificationPrefsScale
import valtaren.zungjunggame.runtime.RouteActions
import valtaren.zungjunggame.ui.ComponentAction
import valtaren.zungjunggame.ui.stack.Route

/**
 * Settings overlay group: pure [ComponentAction] <-> semantic Intent mapping
 * for the overlay's components.
 */
object SettingsActions : RouteActions {

    /**
     * These ids are the only link between actionFor and toIntent, so both sides must use the same
     * constant.
     */
    const val TOGGLE_TILE_LABELS: String = "settings.tileLabels"
    const val TOGGLE_SOUNDS: String = "settings.sounds"
    const val TOGGLE_EMAIL_OPT_IN: String = "settings.emailOptIn"
    const val SET_VOLUME: String = "settings.volume"
    /** Notification digest-interval step (payload `step`). */
    const val SET_DIGEST_INTERVAL: String = "settings.digestInterval"
    const val CLOSE: String = "settings.close"

    /** Pure verdict -> component action mapping (no Intent side effects). */
    fun actionFor(verdict: SettingsVerdict): ComponentAction? {
        // Row ids other than the three toggles, and None, give null, so no action reaches
        // toIntent.
        val action: ComponentAction? = when (verdict) {
            is SettingsVerdict.Row -> when (verdict.id) {
                "tileLabels" -> ComponentAction(TOGGLE_TILE_LABELS)
                "sounds" -> ComponentAction(TOGGLE_SOUNDS)
                "emailOptIn" -> ComponentAction(TOGGLE_EMAIL_OPT_IN)
                else -> null
            }
            is SettingsVerdict.Volume ->
                ComponentAction(SET_VOLUME, mapOf("value" to verdict.value))
            is SettingsVerdict.DigestInterval ->
                ComponentAction(SET_DIGEST_INTERVAL, mapOf("step" to verdict.step))
            SettingsVerdict.Close -> ComponentAction(CLOSE)
            SettingsVerdict.None -> null
        }
        // Logs every verdict, including those that map to null.
        TouchDiagnostics.log(
            "set action verdict=$verdict action=${action?.id ?: "null"}",
        )
        return action
    }

    override fun toIntent(route: Route, action: ComponentAction): Intent? = when (action.id) {
        TOGGLE_TILE_LABELS -> Intent.ToggleTileLabels
        TOGGLE_SOUNDS -> Intent.ToggleSounds
        TOGGLE_EMAIL_OPT_IN -> Intent.ToggleEmailOptIn
        // A value payload that is missing or not an Int becomes volume 0.
        SET_VOLUME -> Intent.SetSoundVolume((action.payload["value"] as? Int) ?: 0)
        // NotificationPrefsScale converts the step to hours; a missing or non-Int step is treated
        // as step 0.
        SET_DIGEST_INTERVAL -> Intent.SetDigestIntervalHours(
            NotificationPrefsScale.hoursFor((action.payload["step"] as? Int) ?: 0),
        )
        CLOSE -> Intent.DismissSettings
        else -> null
    }

    override fun back(route: Route): Intent = Intent.DismissSettings

    override fun outside(): Intent = Intent.Back
}
