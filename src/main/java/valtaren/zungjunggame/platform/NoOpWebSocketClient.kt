package valtaren.zungjunggame.platform

/**
 * WebSocket 구현이 없는 플랫폼용 기본값. 연결 시도는 앱 스레드에서 즉시 onError 로 끝난다.
 */
class NoOpWebSocketClient : WebSocketClient {
    override val isConnected: Boolean = false

    override fun connect(url: String, headers: Map<String, String>, listener: WebSocketClient.Listener) {
        // Posting defers onError until after connect returns, matching the contract that connect
        // never reports synchronously.
        post {
            listener.onError(IllegalStateException("No WebSocket implementation installed"))
        }
    }

    /**
     * Always false, since isConnected is always false here.
     */
    override fun send(text: String): Boolean = false

    override fun close(code: Int, reason: String) {}
}
