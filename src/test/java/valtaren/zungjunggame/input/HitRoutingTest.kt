/*
 * Builds a Router stack of Leaf components, each with at most one button rectangle. It checks that
 * HitResolver, fed a FrameModel of their layouts, routes a point to the topmost control or reports
 * it outside a modal. A second test checks the events InputNormalizer gives for one frame of raw
 * touch input.
 */
package valtaren.zungjunggame.input

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import valtaren.zungjunggame.ui.Canvas
import valtaren.zungjunggame.ui.Component
import valtaren.zungjunggame.ui.ComponentAction
import valtaren.zungjunggame.ui.ComponentId
import valtaren.zungjunggame.ui.Constraints
import valtaren.zungjunggame.ui.Frame
import valtaren.zungjunggame.ui.HitRegions
import valtaren.zungjunggame.ui.Layout
import valtaren.zungjunggame.ui.Rect
import valtaren.zungjunggame.ui.UiEnvironment
import valtaren.zungjunggame.ui.stack.LayerRole
import valtaren.zungjunggame.ui.stack.LayerSpec
import valtaren.zungjunggame.ui.stack.LayerSpecProvider
import valtaren.zungjunggame.ui.stack.Route
import valtaren.zungjunggame.ui.stack.Router

class HitRoutingTest {
    /** A leaf with one control [button] that emits "<id>.tap". */
    private class Leaf(private val route: Route, private val button: Rect?) : Component {
        override val id = ComponentId(route.key)
        override fun layout(frame: Frame) = Layout(
            hitRegions = HitRegions<ComponentAction>().apply {
                button?.let { add(it, ComponentAction("${route.key.value}.tap")) }
            },
        )
        override fun draw(frame: Frame, canvas: Canvas) = Unit
    }

    /**
     * Keyed by route key. With Rect as x, y, width, height, the chip covers 80..100 and the card
     * 40..50 on both axes, both inside the floor's 0..100.
     */
    private val buttons = mapOf(
        "screen:floor" to Rect(0f, 0f, 100f, 100f),
        "overlay:chip" to Rect(80f, 80f, 20f, 20f),
        "modal:card" to Rect(40f, 40f, 10f, 10f),
    )

    /**
     * Screens, modals and every other route get the default LayerSpec of their role. The test
     * relies on the modal default owning input and the overlay default not owning it.
     */
    private val specs = object : LayerSpecProvider {
        override fun specFor(route: Route) = LayerSpec.defaultsFor(
            when (route) {
                is Route.Screen -> LayerRole.Screen
                is Route.Modal -> LayerRole.Modal
                else -> LayerRole.Overlay
            },
        )
    }

    /**
     * dp returns its input, so the rectangles are used unscaled.
     */
    private val env = object : UiEnvironment {
        override val safeArea: Rect? = null
        override fun dp(value: Float) = value
    }

    /**
     * Every stacked entry is laid out in a 100 by 100 frame that carries the pointer, and
     * HitResolver then searches the stack for (x, y).
     */
    private fun resolve(router: Router, x: Float, y: Float): ResolvedHit? {
        val constraints = Constraints(100f, 100f, x, y, 0f)
        val frames = FrameModel { e ->
            val frame = Frame(constraints, env, null, {})
            FrameModel.Entry(frame, e.component, e.component.layout(frame))
        }
        return HitResolver(frames).resolve(router.stack, x, y)
    }

    @Test
    fun tapsGoTopmostFirstAndStopAtALayerThatOwnsInput() {
        val router = Router(Route.Screen("floor"), { Leaf(it, buttons[it.key.value]) }, specs)
        router.push(Route.Overlay("chip"))

        // An overlay without input ownership lets a miss fall through to the floor's control.
        assertEquals("overlay:chip.tap", (resolve(router, 90f, 90f) as ResolvedHit.On).action.id)
        assertEquals("screen:floor.tap", (resolve(router, 10f, 10f) as ResolvedHit.On).action.id)

        // A modal owns input: its own control wins, and a miss is reported as outside the modal.
        router.push(Route.Modal("card"))
        assertEquals("modal:card.tap", (resolve(router, 45f, 45f) as ResolvedHit.On).action.id)
        // (90, 90) misses the card, and the modal stops the search before the chip and floor
        // beneath it.
        val outside = resolve(router, 90f, 90f) as ResolvedHit.Outside
        assertEquals("modal:card", outside.instance.route.key.value)

        router.pop()
        router.pop()
        // Only the floor is left, and (150, 150) is off its button, so there is no hit at all.
        assertNull(resolve(router, 150f, 150f))
    }

    @Test
    fun cancelledTouchYieldsNoTapAndAQuickTapYieldsDownUpTap() {
        val normalizer = InputNormalizer()
        // A single frame of raw input at (5, 6), with no keys, scroll or modifiers.
        fun raw(just: Boolean, released: Boolean, cancelled: Boolean) = object : RawInput {
            override val touchCancelled = cancelled
            override val justTouched = just
            override val justReleased = released
            override fun touchX() = 5f
            override fun touchY() = 6f
            override val ctrl = false
            override val shift = false
            override val backPressed = false
            override fun keysJustPressed() = emptyList<Int>()
            override val scrollX = 0f
            override val scrollY = 0f
            override val scrollAmount = 0f
        }
        assertEquals(
            listOf(InputEvent.PointerDown(5f, 6f), InputEvent.PointerUp(5f, 6f), InputEvent.Tap(5f, 6f)),
            normalizer.normalize(raw(just = true, released = true, cancelled = false)),
        )
        // The cancel flag overrides the same down and release, so only PointerCancel comes out.
        assertEquals(
            listOf(InputEvent.PointerCancel(stillTouched = true)),
            normalizer.normalize(raw(just = true, released = true, cancelled = true)),
        )
    }
}
