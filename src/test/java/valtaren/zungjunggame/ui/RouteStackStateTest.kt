/*
 * Checks that a UI route stack can be snapshotted, encoded to bytes, decoded and restored into a
 * fresh Router, and that corrupt or empty state is refused. The routers here build Leaf components
 * that lay out and draw nothing, so only the stack bookkeeping is exercised.
 */
package valtaren.zungjunggame.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import valtaren.zungjunggame.ui.stack.LayerPolicy
import valtaren.zungjunggame.ui.stack.LayerRole
import valtaren.zungjunggame.ui.stack.LayerSpec
import valtaren.zungjunggame.ui.stack.LayerSpecProvider
import valtaren.zungjunggame.ui.stack.Presentation
import valtaren.zungjunggame.ui.stack.Route
import valtaren.zungjunggame.ui.stack.Router
import valtaren.zungjunggame.ui.stack.StackState
import valtaren.zungjunggame.ui.stack.StackStateSchema

class RouteStackStateTest {
    /**
     * Takes its id from the route's key, so a route can be pushed without any real screen behind
     * it.
     */
    private class Leaf(route: Route) : Component {
        override val id = ComponentId(route.key)
        override fun layout(frame: Frame) = Layout()
        override fun draw(frame: Frame, canvas: Canvas) = Unit
    }

    private val specs = object : LayerSpecProvider {
        // The role follows the route's kind, and any kind not listed here falls to Overlay.
        override fun specFor(route: Route): LayerSpec = LayerSpec.defaultsFor(
            when (route) {
                is Route.Screen -> LayerRole.Screen
                is Route.Layer -> LayerRole.Context
                is Route.Modal -> LayerRole.Modal
                is Route.Tooltip -> LayerRole.Tooltip
                else -> LayerRole.Overlay
            },
        )
    }

    private fun router() = Router(Route.Screen("root_menu"), { Leaf(it) }, specs)

    @Test
    fun persistedStackSurvivesEncodeDecodeAndRestore() {
        val live = router()
        live.push(Route.Layer("local_board", policy = LayerPolicy(Presentation.Below, true)))
        // The args are given out of key order, and the decoded state must still equal the
        // snapshot.
        live.push(Route.Modal("settings", mapOf("b" to "2", "a" to "1")))
        live.push(Route.Tooltip("hint"))

        // Tooltips do not persist; the rest keeps its order, args and per-route state.
        val state = live.snapshot { if (it.route is Route.Modal) "scroll=3" else null }
        val decoded = StackStateSchema.decode(StackStateSchema.encode(state))
        assertEquals(state, decoded)
        assertEquals(listOf("screen:root_menu", "layer:local_board", "modal:settings"), decoded!!.entries.map { it.routeKey })

        val restored = router()
        assertTrue(restored.restore(decoded))
        // dropLast(1) removes the tooltip, the one pushed route that the snapshot left out.
        assertEquals(live.stack.entries.dropLast(1).map { it.route }, restored.stack.entries.map { it.route })
    }

    @Test
    fun corruptOrUnusableStateIsRejected() {
        val bytes = StackStateSchema.encode(router().snapshot { null })
        // One trailing byte or one missing byte each makes decode return null rather than a
        // partial state.
        assertNull(StackStateSchema.decode(bytes + byteArrayOf(0)))
        assertNull(StackStateSchema.decode(bytes.copyOf(bytes.size - 1)))
        // An empty state leaves the live stack as it was.
        val r = router()
        assertFalse(r.restore(StackState.EMPTY))
        assertEquals("screen:root_menu", r.stack.top.route.key.value)
    }
}
