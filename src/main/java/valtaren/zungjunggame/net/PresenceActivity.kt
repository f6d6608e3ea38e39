/*
 * Activity a client reports in each presence heartbeat.
 */
package valtaren.zungjunggame.net

enum class PresenceActivity {
    Idle,
    Waiting,
    Playing,
}
