package valtaren.zungjunggame.app

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input
import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.math.Vector3
import valtaren.zungjunggame.input.RawInput
import valtaren.zungjunggame.input.TouchDiagnostics
import valtaren.zungjunggame.ui.FramePointers
import valtaren.zungjunggame.ui.PointerSample

/**
 * [RawInput] from libGDX for a frame: [Gdx.input] edge queries + the camera unprojection. Covers touch,
 * every just-pressed keyboard key, the modifier state and the scroll wheel.
 *
 * [snapshot] is driven once per frame. Mouse scroll is accumulated between frames (event-driven
 * [recordScroll]) and handed over once.
 */
internal class GdxRawInput(private val camera: Camera) : RawInput {
    private val point = Vector3()
    private var touched = false
    private var wasTouched = false
    private var released = false
    private var held = false
    private var cancelled = false
    private var pendingScrollX = 0f
    private var pendingScrollY = 0f
    private var scrollDeltaX = 0f
    private var scrollDeltaY = 0f
    private var x = 0f
    private var y = 0f
    private var ctrlDown = false
    private var shiftDown = false
    private var back = false
    private var keys: List<Int> = emptyList()
    private var pointerSamples = FramePointers.EMPTY

    /** Mouse-wheel/trackpad delta, summed between frames ([snapshot] drains it). */
    fun recordScroll(amountX: Float, amountY: Float) {
        pendingScrollX += amountX
        pendingScrollY += amountY
    }

    /** Forces one cancelled edge (→ cancel any in-flight drag). */
    fun markTouchCancelled() {
        cancelled = true
    }

    /**
     * Capture this frame's input: latch press/release edges so a quick tap still reaches the game,
     * unproject the touched pointers and the current pointer position, and collect keyboard, modifier
     * and scroll state. Called once per frame.
     */
    fun snapshot() {
        touched = Gdx.input.justTouched()
        val nowDown = Gdx.input.isTouched()
        // Released also covers a press and release that both land inside one frame, where
        // isTouched is already false, so a quick tap still sends both edges.
        released = (wasTouched || touched) && !nowDown
        // Remember the down state so the next frame can detect a release.
        wasTouched = nowDown
        held = nowDown

        pointerSamples = collectPointerSamples()
        // The single-pointer position is unprojected every frame, even while idle, because scrollX
        // and scrollY also report it.
        point.set(Gdx.input.getX().toFloat(), Gdx.input.getY().toFloat(), 0f)
        camera.unproject(point)
        x = point.x
        y = point.y

        ctrlDown = Gdx.input.isKeyPressed(Input.Keys.CONTROL_LEFT) ||
            Gdx.input.isKeyPressed(Input.Keys.CONTROL_RIGHT)
        shiftDown = Gdx.input.isKeyPressed(Input.Keys.SHIFT_LEFT) ||
            Gdx.input.isKeyPressed(Input.Keys.SHIFT_RIGHT)
        // Every keycode just-pressed this frame. Back and Escape are left out of the raw stream and
        // reported through the back edge below instead.
        val justPressed = ArrayList<Int>(4)
        // Scan keycodes 0 to 255; just-pressed keys are reported in ascending keycode order.
        for (code in 0..255) {
            if (code == Input.Keys.BACK || code == Input.Keys.ESCAPE) continue
            if (Gdx.input.isKeyJustPressed(code)) justPressed.add(code)
        }
        keys = justPressed
        back = Gdx.input.isKeyJustPressed(Input.Keys.BACK) ||
            Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE)

        // Hand over the scroll summed since the last frame and reset it, so each wheel delta is
        // reported in exactly one frame.
        scrollDeltaX = pendingScrollX
        scrollDeltaY = pendingScrollY
        pendingScrollX = 0f
        pendingScrollY = 0f

        // Per-frame touch summary, only on edges (press/release/cancel), never while idle.
        if (touched || released || cancelled) {
            TouchDiagnostics.log(
                "raw down=$touched up=$released held=$held was=$wasTouched pointers=${pointerSamples.count} " +
                    "screen=${Gdx.input.x},${Gdx.input.y} " +
                    "world=${TouchDiagnostics.fmt(x)},${TouchDiagnostics.fmt(y)}",
            )
        }
    }

    /**
     * Only pointers that are down are sampled. The shared point vector is reused, so this has to
     * run before the primary pointer is unprojected.
     */
    private fun collectPointerSamples(): FramePointers {
        val samples = ArrayList<PointerSample>(4)
        val maxPointers = Gdx.input.maxPointers
        for (pointer in 0 until maxPointers) {
            if (!Gdx.input.isTouched(pointer)) continue
            point.set(Gdx.input.getX(pointer).toFloat(), Gdx.input.getY(pointer).toFloat(), 0f)
            camera.unproject(point)
            samples.add(PointerSample(id = pointer, x = point.x, y = point.y))
        }
        // Frames with no pointer down share the EMPTY instance.
        return if (samples.isEmpty()) FramePointers.EMPTY else FramePointers(samples)
    }

    override val justTouched: Boolean get() = touched
    override val justReleased: Boolean get() = released
    /** Sustained down state between the press and release edges. */
    override val isTouched: Boolean get() = held

    override val touchCancelled: Boolean
        get() {
            // Reading this clears the flag, so a cancel is seen once. Only the first reader in a
            // frame gets true.
            val cancel = cancelled
            cancelled = false
            return cancel
        }

    override val pointerCount: Int get() = pointerSamples.count
    override val pointers: FramePointers get() = pointerSamples
    override fun touchX(): Float = x
    override fun touchY(): Float = y
    /**
     * scrollAmount is the vertical wheel delta and scrollAmountX the horizontal one.
     */
    override val scrollAmount: Float get() = scrollDeltaY
    override val scrollAmountX: Float get() = scrollDeltaX

    override val scrollX: Float get() = x
    override val scrollY: Float get() = y

    override fun keysJustPressed(): List<Int> = keys
    override val backPressed: Boolean get() = back
    override val ctrl: Boolean get() = ctrlDown
    override val shift: Boolean get() = shiftDown
}
