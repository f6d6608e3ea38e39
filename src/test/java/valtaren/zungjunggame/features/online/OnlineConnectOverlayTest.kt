/*
 * Checks OnlineConnectOverlay.statusFor, which picks the card Status from a host's
 * ConnectionStatus and an optional ConnectionFailure. Only ReconnectRequired is tested with a
 * cause.
 */
package valtaren.zungjunggame.features.online

import org.junit.Assert.assertEquals
import org.junit.Test
import valtaren.zungjunggame.features.online.OnlineConnectOverlay.Status
import valtaren.zungjunggame.session.hosts.ConnectionStatus
import valtaren.zungjunggame.session.online.ConnectionFailure

class OnlineConnectOverlayTest {

    @Test
    fun statusForEachConnectionState() {
        val expected = mapOf(
            ConnectionStatus.Local to Status.Connecting,
            ConnectionStatus.Connecting to Status.Connecting,
            ConnectionStatus.Connected to Status.Connecting,
            ConnectionStatus.Reconnecting to Status.Reconnecting,
            ConnectionStatus.Disconnected to Status.Reconnecting,
            ConnectionStatus.ReconnectRequired to Status.Unreachable,
        )
        // Comparing against every ConnectionStatus entry makes this test fail when a status is
        // added without an expected card.
        assertEquals(ConnectionStatus.entries.toSet(), expected.keys)
        // The state name is the assertion message, so a failure names its state.
        for ((state, status) in expected) assertEquals(state.name, status, OnlineConnectOverlay.statusFor(state, null))
        // No host yet: still connecting.
        assertEquals(Status.Connecting, OnlineConnectOverlay.statusFor(null, null))
        // A stopped connection shows the card for its cause.
        val required = ConnectionStatus.ReconnectRequired
        // Unreachable is also the card ReconnectRequired shows when no cause is given.
        assertEquals(Status.Unreachable, OnlineConnectOverlay.statusFor(required, ConnectionFailure.Unreachable))
        assertEquals(Status.SessionExpired, OnlineConnectOverlay.statusFor(required, ConnectionFailure.Authentication))
        assertEquals(Status.TableUnavailable, OnlineConnectOverlay.statusFor(required, ConnectionFailure.TableUnavailable))
    }
}
