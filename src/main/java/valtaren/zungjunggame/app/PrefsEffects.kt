package valtaren.zungjunggame.app

import valtaren.zungjunggame.i18n.AppLocale
import valtaren.zungjunggame.ui.RouteUiValue

/**
 * Prefs and chrome (settings dialog, language picker, view toggles).
 */
interface PrefsEffects {
    fun openSettings()

    fun dismissSettings()

    fun setSoundVolume(value: Int)

    /** Write one route's transient UI value; [remember] also updates the per-route memory. */
    fun writeRouteUi(
        routeKey: String,
        value: RouteUiValue,
        remember: Boolean = false,
    )

    fun openLanguagePicker()

    fun dismissLanguagePicker()

    fun pickLocale(locale: AppLocale)

    fun toggleSounds()

    // View toggles (tile labels / score breakdown).
    fun toggleTileLabels()

    /**
     * The offset is the scroll position of the score breakdown.
     */
    fun setScoreBreakdownScroll(offset: Float)

    fun toggleScoreBreakdownFold()

    // Park positions for movable playing-table UI elements.
    fun parkHintButton(
        x: Float,
        y: Float,
    )

    fun parkClaimPanel(
        x: Float,
        y: Float,
    )

    fun parkScoreBreakdown(
        x: Float,
        y: Float,
    )
}
