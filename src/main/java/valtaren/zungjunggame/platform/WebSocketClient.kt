package valtaren.zungjunggame.platform

/**
 * Platform-neutral WebSocket client. Platform launchers install an implementation via [factory].
 *
 * Contract:
 *  - `connect()` returns immediately. Outcome is delivered via listener callbacks (onOpen/onError).
 *  - `send()` returns `false` when the text could not be sent.
 *  - `close()` closes the socket.
 */
interface WebSocketClient {
    /**
     * Kept in sync with the onOpen and onClose callbacks by each implementation; the no-op client
     * is always false.
     */
    val isConnected: Boolean

    /**
     * Attempt to open a socket. [url] is the complete `ws://`/`wss://` URL.
     *  - The outcome is reported through [Listener.onOpen] or [Listener.onError].
     *  - [headers] are extra request headers; empty by default.
     */
    fun connect(
        url: String,
        headers: Map<String, String> = emptyMap(),
        listener: Listener,
    )

    /**
     * Send a UTF-8 text frame. Returns `false` if the socket is not open at the moment of call.
     */
    fun send(text: String): Boolean

    /**
     * Close the socket.
     */
    fun close(code: Int = 1000, reason: String = "normal")

    /**
     * Receives socket events. When the WS closes [onClose] fires with a code/reason.
     */
    interface Listener {
        fun onOpen()
        fun onClose(code: Int, reason: String)
        fun onError(cause: Throwable)
        fun onMessage(text: String)
    }

    companion object {
        /**
         * Provider hook — platform launchers set this at boot. Defaults to [NoOpWebSocketClient].
         */
        var factory: () -> WebSocketClient = { NoOpWebSocketClient() }

        fun create(): WebSocketClient = factory()
    }
}
