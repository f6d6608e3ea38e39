package valtaren.zungjunggame.net

import valtaren.zungjunggame.i18n.L10n

/**
 * The single phrasing of the patternless rule the client shows, derived as a
 * pure function of the rule's state. "Chicken" is the internal name for the rule.
 *
 * All text comes from the translation table ([L10n]), so localizing it localizes
 * the labels on every screen that uses this object.
 */
object PatternlessRule {

    /** The bare rule name (no state value), for a neutral static label. */
    fun caption(): String = L10n.get("presence.chicken")

    /** The value half of a "caption: value" settings row, for a plain allowed/disallowed flag. */
    fun settingValue(allowChicken: Boolean): String =
        settingValue(if (allowChicken) QueueChicken.Allowed else QueueChicken.Disallowed)

    /** Tri-state variant, for a settings row that can also say "no preference". */
    fun settingValue(chicken: QueueChicken): String = when (chicken) {
        QueueChicken.Allowed -> L10n.get("presence.chicken_yes")
        QueueChicken.Disallowed -> L10n.get("presence.chicken_no")
        QueueChicken.Either -> L10n.get("presence.chicken_no_pref")
    }

    /** A standalone badge label for the allowed/disallowed state. */
    fun standalone(allowChicken: Boolean): String =
        if (allowChicken) L10n.get("presence.chicken_allowed") else L10n.get("presence.chicken_disallowed")
}
