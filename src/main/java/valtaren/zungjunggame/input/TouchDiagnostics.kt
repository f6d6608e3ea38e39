package valtaren.zungjunggame.input

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx

internal object TouchDiagnostics {
    private const val TOUCH_LOG = "ZjTouch"
    private const val TOUCH_LOG_FILE = "zj_touch.log"

    /**
     * Traces `Gdx.app.log` always, and ALSO appends the line to a file under the
     * app's local storage on Android. Appended, never cleared.
     */
    fun log(message: String) {
        // Logging does nothing before the libGDX application exists.
        val app = Gdx.app ?: return
        app.log(TOUCH_LOG, message)
        if (app.type != Application.ApplicationType.Android) return
        try {
            // Each line starts with epoch milliseconds so entries in the file can be put in order.
            val line = "${System.currentTimeMillis()} $message\n"
            Gdx.files?.local(TOUCH_LOG_FILE)?.writeString(line, /* append= */ true)
        } catch (_: Exception) {
            // best-effort: never break gameplay over a diagnostics write
        }
    }

    /**
     * NaN is spelled out by hand; other values get one decimal place, as in 12.345 giving "12.3".
     */
    fun fmt(v: Float): String = if (v.isNaN()) "NaN" else "%.1f".format(v)

    fun describeHit(hit: ResolvedHit?): String = when (hit) {
        is ResolvedHit.On -> "on:${hit.instance.route.key}:${hit.action.id}"
        is ResolvedHit.Outside -> "outside:${hit.instance.route.key}"
        null -> "none"
    }

    /**
     * Puts the world tap coordinates next to the raw screen pointer and screen size; "?" or 0
     * shows that a libGDX subsystem was not ready.
     */
    fun tapPrefix(x: Float, y: Float, layer: String): String =
        "wx=${fmt(x)} wy=${fmt(y)} sx=${Gdx.input?.x?.let { fmt(it.toFloat()) } ?: "?"} " +
            "sy=${Gdx.input?.y?.let { fmt(it.toFloat()) } ?: "?"} " +
            "screen=${Gdx.graphics?.width ?: 0}x${Gdx.graphics?.height ?: 0} layer=$layer"
}
