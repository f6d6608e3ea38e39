package valtaren.zungjunggame.app

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input
import com.badlogic.gdx.InputAdapter
import valtaren.zungjunggame.input.InputProfile
import valtaren.zungjunggame.input.TouchDiagnostics
import valtaren.zungjunggame.ui.TextFieldHost

/**
 * Opt-in platform input lifecycle.
 *
 * Owns the libGDX-native handlers: keyboard text for a focused text field, the scroll wheel and
 * touch cancellation. Installed via [install] and unwound by [close]. Whether a processor is
 * installed depends only on the [InputProfile].
 */
internal class PlatformInput(
    private val profile: InputProfile,
    private val textFocus: () -> TextFieldHost? = { null },
) {
    fun install(
        onTouchCancelled: (() -> Unit)? = null,
        onScroll: ((Float, Float) -> Unit)? = null,
    ) {
        // Intercept Back so it reaches the game instead of the OS.
        if (profile.usesPressHover) Gdx.input.setCatchKey(Input.Keys.BACK, true)
        // Install a processor only for the input sources this profile feeds.
        val needsKeyboard = profile.usesKeyboard || profile.usesScrollWheel || profile.usesPressHover
        // Profiles with no keyboard, wheel or press-hover input leave the existing input processor
        // in place.
        if (!needsKeyboard) return
        Gdx.input.inputProcessor =
            object : InputAdapter() {
                // Typed text is consumed only when a focused field reports that it handled the
                // character.
                override fun keyTyped(character: Char): Boolean = textFocus()?.onKeyTyped(character) == true

                // Forward the wheel delta to the caller. Always consume.
                override fun scrolled(
                    amountX: Float,
                    amountY: Float,
                ): Boolean {
                    onScroll?.invoke(amountX, amountY)
                    return true
                }

                // The OS dropped the touch: forward it as a cancel edge and log it.
                override fun touchCancelled(
                    screenX: Int,
                    screenY: Int,
                    pointer: Int,
                    button: Int,
                ): Boolean {
                    onTouchCancelled?.invoke()
                    TouchDiagnostics.log("touchCancelled pointer=$pointer screen=$screenX,$screenY")
                    // Returning false leaves the cancel unconsumed.
                    return false
                }
            }
    }

    fun close() {
        // This mirrors the check in install, so close clears the processor only for profiles where
        // install set it.
        val needsKeyboard = profile.usesKeyboard || profile.usesScrollWheel || profile.usesPressHover
        if (needsKeyboard) Gdx.input.inputProcessor = null
    }

    /** Lifecycle note written to the touch diagnostics log. */
    fun logLifecycle(message: String) = TouchDiagnostics.log(message)
}
