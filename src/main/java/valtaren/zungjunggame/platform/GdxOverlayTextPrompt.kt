package valtaren.zungjunggame.platform

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input
import valtaren.zungjunggame.input.InputProfile

/**
 * Prompts through libGDX Core (`Input.getTextInput`). Whether the prompt replaces
 * the keyboard is decided by the detected [InputProfile].
 */
class GdxOverlayTextPrompt : OverlayTextPrompt {

    override val replacesKeyboard: Boolean
        get() = !InputProfile.detect().usesKeyboard

    override fun request(request: LineRequest, onDone: (String?) -> Unit) {
        // Without an input backend there is nothing to prompt with.
        val input = Gdx.input ?: return
        val listener = object : Input.TextInputListener {
            // Both outcomes hop to the app thread, so onDone never runs on the platform input
            // thread.
            override fun input(text: String) =
                postToAppThread { onDone(text) }

            override fun canceled() =
                postToAppThread { onDone(null) }
        }
        // selectAll, maxLength and acceptEdit are not passed to the platform dialog.
        input.getTextInput(listener, request.title, request.text, request.hint,
                           Input.OnscreenKeyboardType.Default)
    }

    override fun dismiss() {
        super.dismiss()
    }
}
