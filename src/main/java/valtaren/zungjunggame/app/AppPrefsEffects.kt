/*
 * Applies settings changes by copying the current UiPreferences from the StateSlot with one or two
 * fields changed and writing the copy back, and forwards language-picker and settings navigation
 * to ScreenTransitions. Every preference method calls requireValue() first, so the slot must
 * already hold preferences. Sound changes may also play a preview cue through the optional
 * SoundPlayer. Route UI writes go to RouteUiState under a RouteKey built from the given string.
 */
package valtaren.zungjunggame.app

import valtaren.zungjunggame.audio.SoundCue
import valtaren.zungjunggame.i18n.AppLocale
import valtaren.zungjunggame.i18n.LocaleController
import valtaren.zungjunggame.input.TouchDiagnostics
import valtaren.zungjunggame.persist.UiPreferences
import valtaren.zungjunggame.render.tiles.TileLabels
import valtaren.zungjunggame.state.StateSlot
import valtaren.zungjunggame.ui.RouteUiState
import valtaren.zungjunggame.ui.RouteUiValue
import valtaren.zungjunggame.ui.stack.RouteKey

/**
 * App glue for settings, language picker, score panel, hints, and sound preferences.
 */
internal class AppPrefsEffects(
    private val preferences: StateSlot<UiPreferences>,
    private val transitions: ScreenTransitions,
    private val routeUi: RouteUiState,
    private val soundPlayer: SoundPlayer? = null,
) : PrefsEffects {

    override fun toggleTileLabels() {
        val before = preferences.requireValue().showTileLabels
        val on = !before
        // The global renderer flag is set before the preference is stored, so labels switch right
        // away even though the stored value is written afterwards.
        TileLabels.enabled = on
        // The value is read again rather than reusing before's snapshot, so only the label flag
        // changes even if setting TileLabels.enabled touched other preferences.
        preferences.set(preferences.requireValue().copy(showTileLabels = on))
        TouchDiagnostics.log("set toggle $before -> $on")
    }

    override fun toggleSounds() {
        val p = preferences.requireValue()
        val on = !p.soundsEnabled
        preferences.set(p.copy(soundsEnabled = on))
        // The preview plays only when sounds have just been turned on, never when they are turned
        // off; with no SoundPlayer, nothing plays.
        if (on) soundPlayer?.play(SoundCue.Preview)
    }

    override fun setSoundVolume(value: Int) {
        // Keeps the stored volume in 0..10, so 14 is stored as 10 and -3 as 0.
        val clamped = value.coerceIn(
            0,
            10,
        )
        val p = preferences.requireValue()
        preferences.set(p.copy(soundVolume = clamped))
        // The preview plays on every volume change, and this method does not check soundsEnabled
        // before playing it.
        soundPlayer?.play(SoundCue.Preview)
    }

    override fun parkScoreBreakdown(x: Float, y: Float) {
        val p = preferences.requireValue()
        preferences.set(p.copy(breakdownParkX = x, breakdownParkY = y))
    }

    override fun toggleScoreBreakdownFold() {
        val p = preferences.requireValue()
        preferences.set(p.copy(breakdownCollapsed = !p.breakdownCollapsed))
    }

    override fun setScoreBreakdownScroll(offset: Float) {
        val p = preferences.requireValue()
        preferences.set(p.copy(breakdownScrollY = offset))
    }

    override fun writeRouteUi(routeKey: String, value: RouteUiValue, remember: Boolean) {
        // The raw string becomes a RouteKey, and the remember flag is passed through unchanged.
        routeUi.put(RouteKey(routeKey), value, remember)
    }

    override fun parkHintButton(x: Float, y: Float) {
        val p = preferences.requireValue()
        preferences.set(p.copy(hintParkX = x, hintParkY = y))
    }

    override fun parkClaimPanel(x: Float, y: Float) {
        val p = preferences.requireValue()
        preferences.set(p.copy(claimParkX = x, claimParkY = y))
    }

    override fun pickLocale(locale: AppLocale) {
        LocaleController.setLocale(locale)
        // Picking a language also closes the picker, so the caller does not need to dismiss it
        // separately.
        transitions.dismissLanguagePicker()
    }

    override fun openLanguagePicker() {
        transitions.openLanguagePicker()
    }

    override fun dismissLanguagePicker() {
        transitions.dismissLanguagePicker()
    }

    override fun openSettings() {
        transitions.openSettings()
    }

    override fun dismissSettings() {
        transitions.dismissSettings()
    }
}
