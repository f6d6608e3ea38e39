/*
 * Creates AndroidLauncher under Robolectric with a French-Canadian locale, then checks that each
 * platform factory now returns its Android implementation, that the preferred language tags follow
 * the locale, that the API base URL matches BuildConfig, and that the app name resource resolves.
 * A shadow makes the libGDX GL 2.0 check answer yes, so creating the activity can go ahead without
 * EGL.
 */
package valtaren.zungjunggame.android

import com.badlogic.gdx.backends.android.AndroidGraphics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import valtaren.zungjunggame.BuildConfig
import valtaren.zungjunggame.R
import valtaren.zungjunggame.i18n.PlatformLanguages
import valtaren.zungjunggame.net.ApiConfig
import valtaren.zungjunggame.platform.AndroidGpuContexts
import valtaren.zungjunggame.platform.GoogleAuthProvider
import valtaren.zungjunggame.platform.GpuContextPolicy
import valtaren.zungjunggame.platform.OverlayTextPrompt
import valtaren.zungjunggame.platform.WebSocketClient
import valtaren.zungjunggame.state.PlatformSecretBox

/** The Android start: creating AndroidLauncher installs the Android platform parts. */
@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "fr-rCA",
    shadows = [AndroidLauncherTest.ShadowGl20Graphics::class],
    instrumentedPackages = ["com.badlogic.gdx.backends.android"],
)
class AndroidLauncherTest {

    @Test
    fun createInstallsTheAndroidPlatformParts() {
        // This must run first, because the factory checks below read what creating the launcher
        // installed.
        val activity = Robolectric.buildActivity(AndroidLauncher::class.java).create().get()

        assertTrue(WebSocketClient.create() is AndroidWebSocketClient)
        assertTrue(GoogleAuthProvider.create() is AndroidGoogleAuthProvider)
        assertTrue(OverlayTextPrompt.create() is AndroidOverlayTextPrompt)
        assertTrue(PlatformSecretBox.create() is AndroidKeystoreSecretBox)
        assertTrue(GpuContextPolicy.create() is AndroidGpuContexts)
        // The "fr-rCA" qualifier in @Config shows up here as the language tag "fr-CA".
        assertEquals(listOf("fr-CA"), PlatformLanguages.preferredTags())
        assertEquals(BuildConfig.API_BASE_URL, ApiConfig.baseUrl)
        assertEquals("Zung Jung", activity.getString(R.string.app_name))
    }

    /** Robolectric has no EGL, so the GL 2.0 probe answers yes, as on a real device. */
    @Implements(AndroidGraphics::class)
    class ShadowGl20Graphics {
        @Implementation
        protected fun checkGL20(): Boolean = true
    }
}
