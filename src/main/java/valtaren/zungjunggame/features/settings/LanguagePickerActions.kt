package valtaren.zungjunggame.features.settings

import valtaren.zungjunggame.i18n.AppLocale
import valtaren.zungjunggame.input.Intent
import valtaren.zungjunggame.runtime.RouteActions
import valtaren.zungjunggame.ui.ComponentAction
import valtaren.zungjunggame.ui.ModalVerdict
import valtaren.zungjunggame.ui.stack.Route

/** Translates the language picker's component-emitted {@link ComponentAction}s to
 *  {@link Intent}s. A {@link #PICK} action carries the picked BCP-47 {@code localeTag} as a
 *  payload parameter and becomes a {@code PickLocale}; a tap outside goes Back and Back
 *  dismisses the picker. */
object LanguagePickerActions : RouteActions {

    /** Payload key for the picked BCP-47 locale tag. */
    const val KEY_TAG: String = "localeTag"

    /** The locale menu component's pick action id. */
    const val PICK: String = "language.pick"

    /** Builds a {@link #PICK} action from the modal bridge's {@link ModalVerdict}, carrying the
     *  picked {@link AppLocale}'s BCP-47 tag as its payload. Returns {@code null} when nothing is
     *  selected or the {@code selectedId} doesn't name an {@link AppLocale}. */
    fun actionFor(verdict: ModalVerdict): ComponentAction? =
        verdict.selectedId?.let { selectedName ->
            val tag = runCatching { AppLocale.valueOf(selectedName).tag }.getOrNull()
            // An unknown name yields null rather than a PICK action with an empty tag, so the
            // picker stays open.
            tag?.let { ComponentAction(PICK, mapOf(KEY_TAG to it)) }
        }

    override fun toIntent(route: Route, action: ComponentAction): Intent? =
        when (action.id) {
            // A missing or non-String payload becomes no intent instead of failing.
            PICK -> (action.payload[KEY_TAG] as? String)?.let { Intent.PickLocale(it) }
            else -> null
        }

    /**
     * A tap outside routes through Back, so it ends in the same dismissal as the back handler.
     */
    override fun outside(): Intent = Intent.Back

    override fun back(route: Route): Intent? = Intent.DismissLanguagePicker
}
