/*
 * Lists the connection states, from local play through connecting, reconnecting and disconnection.
 */
package valtaren.zungjunggame.session.hosts

enum class ConnectionStatus {
    Local,
    Connecting,
    Connected,
    Reconnecting,
    ReconnectRequired,
    Disconnected,
}
