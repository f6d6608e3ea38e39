/*
 * Turns the pointer events of each press into one outcome: a gesture host found at press time gets
 * press, drag and release in its own local coordinates, or the release goes to the Sink as a tap.
 * onDown walks the stack from top to bottom and records the host that accepts the press, along
 * with its window-to-local offset. onMove tracks the farthest travel from the press point and
 * switches to dragging once it passes the slop. onUp decides whether to suppress the tap and
 * clears all state before calling out. State lives across calls, so events must arrive in order
 * for one press at a time.
 */
package valtaren.zungjunggame.input

import valtaren.zungjunggame.ui.Frame
import valtaren.zungjunggame.ui.GestureHost
import valtaren.zungjunggame.ui.Layout
import valtaren.zungjunggame.ui.localPoint
import valtaren.zungjunggame.ui.stack.Stack
import kotlin.math.sqrt

/**
 * Owns raw gesture arbitration.
 *
 * It turns pointer streams into one ownership decision (drag host vs tap sink),
 * applies click suppression for swipe/multitouch, and survives pointer churn.
 */
class GestureArbiter(private val slopPx: Float = DEFAULT_SLOP_PX) {

    fun interface Sink {
        /**
         * touchStartedOnTarget is true when the press hit a control region or a host accepted it;
         * suppressMenuOpen is true when more than one pointer was seen or travel passed the slop.
         */
        fun tap(x: Float, y: Float, touchStartedOnTarget: Boolean, suppressMenuOpen: Boolean)
    }

    private var pressed = false
    private var dragging = false
    /**
     * Set by a cancel while a finger stays down; while it is set, downs and moves are dropped, and
     * the next up clears it and resets.
     */
    private var swallowUntilUp = false
    private var host: GestureHost? = null
    private var hostFrame: Frame? = null
    private var pressX = 0f
    private var pressY = 0f
    /**
     * Largest distance from the press point seen during moves, so a finger that wanders out and
     * comes back still counts as a swipe.
     */
    private var maxTravel = 0f
    /**
     * Highest pointer count seen since the press; any value above 1 suppresses the tap.
     */
    private var peakPointers = 1
    private var startedOnTarget = false
    /**
     * Window minus host-local position at press time. A press at window (300,500) that maps to
     * local (20,40) gives an offset of (280,460), so a move to (310,520) reaches the host as
     * (30,60).
     */
    private var ownerOffsetX = 0f
    private var ownerOffsetY = 0f

    val active: Boolean get() = pressed

    /** Routes a raw pointer event. */
    fun handle(event: InputEvent, stack: Stack, frames: FrameModel, sink: Sink) {
        when (event) {
            is InputEvent.PointerDown -> onDown(event, stack, frames)
            is InputEvent.PointerMove -> onMove(event)
            is InputEvent.PointerUp -> onUp(event.x, event.y, sink)
            is InputEvent.PointerCancel -> onCancel(event.stillTouched)
            else -> Unit
        }
    }

    /** Cancels an in-flight gesture, notifying the host. */
    fun cancel() {
        // The host is notified only if one accepted the press; reset then clears it.
        hostFrame?.let { host?.onGestureCancel(it) }
        reset()
    }

    private fun onDown(event: InputEvent.PointerDown, stack: Stack, frames: FrameModel) {
        if (swallowUntilUp) {
            TouchDiagnostics.log("arb down swallowed world=${xy(event.x, event.y)}")
            return
        }
        TouchDiagnostics.log("arb down world=${xy(event.x, event.y)} pointers=${event.pointerCount} slop=${TouchDiagnostics.fmt(slopPx)}")
        pressed = true
        host = null
        hostFrame = null
        dragging = false
        maxTravel = 0f
        // coerceAtLeast(1) keeps a zero count from reading as below a single touch.
        peakPointers = event.pointerCount.coerceAtLeast(1)
        pressX = event.x
        pressY = event.y
        startedOnTarget = false
        ownerOffsetX = 0f
        ownerOffsetY = 0f

        // Topmost-first: find who owns a window-coordinate gesture.
        for (instance in stack.paintRange.asReversed()) {
            val layout = frames.layoutFor(instance)
            val local = localPoint(layout, event.x, event.y)
            if (local != null) {
                val localX = local.first
                val localY = local.second
                // A control hit marks startedOnTarget even when no host claims the press, so the
                // sink still learns the touch began on a control.
                val controlHit = layout.hitRegions.hitAt(localX, localY) != null
                if (controlHit) startedOnTarget = true
                val component = frames.componentFor(instance)
                val gestureHost = component as? GestureHost
                val claims = claims(layout, localX, localY)
                if (claims) {
                    val frame = frames.frameFor(instance)
                    // A host can decline by returning false; the search then falls through to this
                    // layer's ownsInput check and then to lower layers.
                    if (gestureHost != null && gestureHost.onGesturePress(localX, localY, frame)) {
                        host = gestureHost
                        hostFrame = frame
                        // Offset between window and host-local coordinates.
                        ownerOffsetX = event.x - localX
                        ownerOffsetY = event.y - localY
                        startedOnTarget = true
                        TouchDiagnostics.log("arb down host layer=${instance.route.key} local=${xy(localX, localY)} regions=${layout.gestureRegions.size} scrollable=${layout.scrollable}")
                        return
                    }
                }
                TouchDiagnostics.log("arb down layer=${instance.route.key} local=${xy(localX, localY)} claimed=$claims gesture=${gestureHost != null} controlHit=$controlHit ownsInput=${instance.spec.ownsInput}")
                // Modal top layers must not leak tap/gesture to lower layers.
                if (instance.spec.ownsInput) return
            } else if (instance.spec.ownsInput) {
                TouchDiagnostics.log("arb down stop layer=${instance.route.key} local=null ownsInput")
                return
            }
        }
        TouchDiagnostics.log("arb down no-host world=${xy(event.x, event.y)} startedOnTarget=$startedOnTarget")
    }

    private fun onMove(event: InputEvent.PointerMove) {
        if (swallowUntilUp) return
        // The count is updated before the pressed check, so extra fingers are recorded even
        // between presses; the next onDown overwrites it.
        if (event.pointerCount > peakPointers) peakPointers = event.pointerCount
        if (!pressed) return
        val dx = event.x - pressX
        val dy = event.y - pressY
        val dist = sqrt(dx * dx + dy * dy)
        if (dist > maxTravel) maxTravel = dist
        // This switches only once per press. With slop 12, a move from the press point by (8,9)
        // gives about 12.04, which starts the drag.
        if (!dragging && maxTravel > slopPx) {
            dragging = true
            TouchDiagnostics.log("arb drag start travel=${TouchDiagnostics.fmt(maxTravel)} slop=${TouchDiagnostics.fmt(slopPx)} world=${xy(event.x, event.y)}")
        }
        // Without a host, moves only update travel and drag state.
        val h = host ?: return
        val f = hostFrame ?: return
        // The host receives coordinates in its own local space.
        h.onGestureDrag(event.x - ownerOffsetX, event.y - ownerOffsetY, dragging, f)
    }

    private fun onUp(x: Float, y: Float, sink: Sink) {
        if (swallowUntilUp) {
            swallowUntilUp = false
            TouchDiagnostics.log("arb up swallowed world=${xy(x, y)}")
            reset()
            return
        }
        if (!pressed) return
        val h = host
        val f = hostFrame
        val localX = x - ownerOffsetX
        val localY = y - ownerOffsetY
        // Keep arbitration window-coordinate; pass ownership shift separately.
        val displacement = travel(x, y)
        // The final displacement is checked too, because the up point can lie past the slop even
        // when no move reported it.
        val swiped = dragging || maxTravel > slopPx || displacement > slopPx
        val suppress = peakPointers > 1 || swiped
        val touchStartedOnTarget = startedOnTarget
        // State is cleared before the callbacks run, which is why host, frame and the flags were
        // copied into locals first.
        reset()
        val handled = h?.let { host ->
            f?.let { host.onGestureRelease(localX, localY, it) } ?: false
        } ?: false
        // A host returning false on release lets the tap fall through to the sink, with
        // suppression computed as usual.
        if (handled) {
            TouchDiagnostics.log("arb up owned world=${xy(x, y)} local=${xy(localX, localY)} swiped=$swiped startedOnTarget=$touchStartedOnTarget")
        } else {
            TouchDiagnostics.log("arb up sink.tap world=${xy(x, y)} owner=${h != null} swiped=$swiped suppress=$suppress startedOnTarget=$touchStartedOnTarget")
            sink.tap(x, y, touchStartedOnTarget, suppress)
        }
    }

    private fun xy(x: Float, y: Float): String = "${TouchDiagnostics.fmt(x)},${TouchDiagnostics.fmt(y)}"

    private fun travel(x: Float, y: Float): Float {
        val dx = x - pressX
        val dy = y - pressY
        return sqrt(dx * dx + dy * dy)
    }

    private fun onCancel(stillTouched: Boolean) {
        TouchDiagnostics.log("arb cancel stillTouched=$stillTouched owner=${host != null}")
        // The host is notified before reset, because reset drops the reference.
        hostFrame?.let { host?.onGestureCancel(it) }
        reset()
        // A finger still down after the cancel is ignored until it lifts.
        if (stillTouched) swallowUntilUp = true
    }

    private fun reset() {
        pressed = false
        host = null
        hostFrame = null
        dragging = false
        maxTravel = 0f
        peakPointers = 1
        startedOnTarget = false
        ownerOffsetX = 0f
        ownerOffsetY = 0f
    }

    /**
     * A scrollable layout with no panel claims every point, since null != false is true.
     */
    private fun claims(layout: Layout, x: Float, y: Float): Boolean =
        layout.gestureRegions.any { it.contains(x, y) } ||
            (layout.scrollable && layout.panel?.contains(x, y) != false)

    companion object {
        // Travel is compared with a strict >, so exactly 12 px of movement is still a tap.
        const val DEFAULT_SLOP_PX = 12f
    }
}
