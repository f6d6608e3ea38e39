package valtaren.zungjunggame.input

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx

/**
 * Which interaction model the app uses: desktop pointer (hover, keyboard
 * shortcuts, scroll wheel) vs. touch.
 *
 * Decided by the runtime platform:
 *  - Android/iOS: always [Touch].
 *  - WebGL: [Touch] if [webCoarsePointer] was set, otherwise [Desktop].
 *  - Everything else: [Desktop].
 */
enum class InputProfile {
    /**
     * Desktop is also the fallback when the platform is unknown or no application is running yet.
     */
    Desktop,
    Touch,
    ;

    /** Hover-based behaviour; only on [Desktop]. */
    val usesHover: Boolean get() =
        this == Desktop

    /** Touch's counterpart to [usesHover]; only on [Touch]. */
    val usesPressHover: Boolean get() = this == Touch

    /** Keyboard shortcuts; only on [Desktop]. */
    val usesKeyboard: Boolean get() = this == Desktop

    /** Scroll-wheel input; only on [Desktop]. */
    val usesScrollWheel: Boolean get() = this == Desktop

    /**
     * webCoarsePointer is read on every detect call, so it must be set before detect runs to take
     * effect.
     */
    companion object {
        /**
         * Web-build-only override for [detect]: whether the web page reports
         * a coarse primary pointer.
         */
        var webCoarsePointer: Boolean = false

        /** Samples the running platform and picks the matching profile. */
        fun detect(): InputProfile = when (Gdx.app?.type) {
            // Gdx.app may be null before startup; the safe call then falls to the else branch and
            // yields Desktop.
            Application.ApplicationType.Android, Application.ApplicationType.iOS -> Touch
            // Only WebGL reads webCoarsePointer; native builds ignore it.
            Application.ApplicationType.WebGL -> if (webCoarsePointer) Touch else Desktop
            else -> Desktop
        }
    }
}
