/*
 * Opens, uses and closes one WebSocket at a time, relaying its events to the caller's listener.
 * connect drops any old socket first; onOpen marks the new one connected, and onClosing and
 * onFailure only clear state when their socket is still the current one, so a replaced socket
 * cannot reset a newer one. Listener calls run on the libGDX app thread when Gdx.app exists,
 * otherwise directly on OkHttp's thread.
 */
package valtaren.zungjunggame.android

import com.badlogic.gdx.Gdx
import valtaren.zungjunggame.platform.WebSocketClient
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * OkHttp 기반 WebSocket 클라이언트. 리스너 콜백은 가능하면 libGDX 앱 스레드로 넘겨 전달한다.
 */
class AndroidWebSocketClient : WebSocketClient {
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(15, TimeUnit.SECONDS)
        .build()
    @Volatile private var socket: WebSocket? = null
    @Volatile private var connected = false

    override val isConnected: Boolean get() = connected && socket != null

    override fun connect(url: String, headers: Map<String, String>, listener: WebSocketClient.Listener) {
        close()
        val requestBuilder = Request.Builder().url(url)
        headers.forEach(requestBuilder::header)
        val request = requestBuilder.build()
        socket = httpClient.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                socket = webSocket
                connected = true
                post { listener.onOpen() }
            }
            override fun onMessage(webSocket: WebSocket, text: String) = post { listener.onMessage(text) }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Identity check: a stale socket's close must not mark the current one
                // disconnected.
                if (socket === webSocket) connected = false
                post { listener.onClose(code, reason) }
                // Echoing close completes the closing handshake from this side.
                webSocket.close(code, reason)
            }
            override fun onFailure(webSocket: WebSocket, failure: Throwable, response: Response?) {
                if (socket === webSocket) {
                    connected = false
                    socket = null
                }
                post { listener.onError(failure) }
            }
        })
    }

    override fun send(text: String): Boolean {
        val activeSocket = socket ?: return false
        // Returns false until onOpen has set connected, even though socket is assigned at once.
        return connected && activeSocket.send(text)
    }

    override fun close(code: Int, reason: String) {
        connected = false
        val activeSocket = socket
        socket = null
        activeSocket?.close(code, reason)
    }

    private fun post(action: () -> Unit) {
        Gdx.app?.postRunnable { action() } ?: action()
    }
}
