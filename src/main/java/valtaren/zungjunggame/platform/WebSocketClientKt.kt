@file:JvmName("WebSocketClientKt")

package valtaren.zungjunggame.platform

import com.badlogic.gdx.Gdx

/**
 * Runs [action] on the libGDX application thread, or immediately when no application exists yet.
 */
fun postToAppThread(action: () -> Unit) {
    val app = Gdx.app
    // Without an app the action runs inline on the caller's thread, so callers must not assume the
    // app thread.
    if (app != null) app.postRunnable { action() } else action()
}

internal fun post(action: () -> Unit) {
    postToAppThread(action)
}
