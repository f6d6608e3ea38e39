package valtaren.zungjunggame.platform

import com.badlogic.gdx.Gdx

/** gdx-backed [OverlayClipboard]. Paste dispatches to the app thread. */
class GdxOverlayClipboard : OverlayClipboard {

    override fun copy(text: String) {
        // A missing application or clipboard must not crash the caller.
        try {
            // Both app and clipboard may be null before startup; the safe calls then skip the
            // write.
            Gdx.app?.clipboard?.contents = text
        } catch (_: Throwable) {
        }
    }

    override fun paste(onDone: (String?) -> Unit) {
        val text = try {
            Gdx.app?.clipboard?.contents
        } catch (_: Throwable) {
            null
        }
        // The read happens on the calling thread; only the callback is deferred, so it receives
        // null when reading failed.
        postToAppThread { onDone(text) }
    }
}
