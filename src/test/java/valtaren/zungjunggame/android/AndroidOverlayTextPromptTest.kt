/*
 * Drives AndroidOverlayTextPrompt through two dialogs in a Robolectric activity. The first is
 * confirmed and should hand back the typed line; the second is cancelled and should hand back
 * null. The answer helper idles the main looper, fills the latest dialog's EditText, clicks a
 * button, then idles again.
 */
package valtaren.zungjunggame.android

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.widget.EditText
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.backends.android.AndroidApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import valtaren.zungjunggame.platform.LineRequest

@RunWith(RobolectricTestRunner::class)
class AndroidOverlayTextPromptTest {

    @Test
    fun okHandsBackTheTypedLineAndCancelHandsBackNull() {
        Gdx.app = null // no running app: results are delivered inline
        val activity = Robolectric.buildActivity(AndroidApplication::class.java).create().get()
        val prompt = AndroidOverlayTextPrompt(activity)
        val results = mutableListOf<String?>()

        // The answer step overwrites the prefilled "old", so the first result is the typed line.
        prompt.request(LineRequest(title = "Alias", text = "old")) { results += it }
        answer(DialogInterface.BUTTON_POSITIVE, typed = "Mei Lin")
        prompt.request(LineRequest(title = "Alias", text = "old")) { results += it }
        answer(DialogInterface.BUTTON_NEGATIVE, typed = "ignored")

        // Two results means each request called back exactly once.
        assertEquals(2, results.size)
        assertEquals("Mei Lin", results[0])
        assertNull(results[1])
    }

    private fun answer(button: Int, typed: String) {
        // Idling first lets queued main-thread work run before the latest dialog is fetched.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        (shadowOf(dialog).view as EditText).setText(typed)
        dialog.getButton(button).performClick()
        // This idle lets anything the click queued on the main looper run before the results are
        // read.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
