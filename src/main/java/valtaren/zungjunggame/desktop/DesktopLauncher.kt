package valtaren.zungjunggame.desktop

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration
import valtaren.zungjunggame.Main
import valtaren.zungjunggame.android.AndroidWebSocketClient
import valtaren.zungjunggame.app.DeepLink
import valtaren.zungjunggame.net.ApiConfig
import valtaren.zungjunggame.platform.DesktopCrashHook
import valtaren.zungjunggame.platform.DurableGpuContexts
import valtaren.zungjunggame.platform.GpuContextPolicy
import valtaren.zungjunggame.platform.PlatformTimeZone
import valtaren.zungjunggame.platform.WebSocketClient
import java.time.Instant
import java.time.ZoneId

/**
 * Desktop start: [Main] in a 1280x800 LWJGL3 window, with the desktop platform parts installed
 * where AndroidLauncher installs the Android ones. Run with assets/ as the working directory.
 * The text prompt (GdxOverlayTextPrompt) and the platform languages (the JVM's locale) are the
 * defaults already.
 */
object DesktopLauncher {
    /** System property with the API base URL, e.g. -Dzj.apiBaseUrl=http://localhost:8080. */
    const val API_BASE_URL_PROPERTY = "zj.apiBaseUrl"

    @JvmStatic
    fun main(args: Array<String>) {
        installPlatform()
        // A deep link's URL fragment (such as #my_challenges) may come as the first argument.
        DeepLink.publish(args.firstOrNull())
        Lwjgl3Application(Main(), Lwjgl3ApplicationConfiguration().apply {
            setTitle("Zung Jung")
            setWindowedMode(1280, 800)
        })
    }

    fun installPlatform() {
        // The OkHttp client needs nothing of Android; it posts callbacks to the libGDX thread.
        WebSocketClient.factory = { AndroidWebSocketClient() }
        // A desktop GL context lives as long as the window, so nothing is ever recovered.
        GpuContextPolicy.factory = { DurableGpuContexts }
        PlatformTimeZone.provider = { ZoneId.systemDefault().id }
        PlatformTimeZone.offsetProvider = { millis ->
            ZoneId.systemDefault().rules.getOffset(Instant.ofEpochMilli(millis)).totalSeconds / 60
        }
        DesktopCrashHook.onThrowable = { thread, error, where ->
            System.err.println("crash in $where on thread ${thread.name}")
            error.printStackTrace()
        }
        // Without the property the code's default base URL stays.
        ApiConfig.bakeBaseUrl(System.getProperty(API_BASE_URL_PROPERTY))
    }
}
