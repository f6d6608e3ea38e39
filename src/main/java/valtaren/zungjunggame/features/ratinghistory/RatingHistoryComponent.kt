/*
 * Shows the rating-history chart for the route's target and keeps the route state's window in step
 * with what the user does. Each motion frame ticks the shared history client and opens it on the
 * target. It turns pointer input from the gesture recognizer into a ChartViewport, eases the
 * painted window toward it, and picks a chart level. It then asks the client for tile coverage and
 * writes the window back as a route-state action. layout and draw both rebuild control
 * availability from the same route state and client, and draw reads paintedWindow and displayLevel
 * as motion last left them. The press, release, wheel and control handlers share the press
 * bookkeeping, the selected level and the request memo with motion.
 */
package valtaren.zungjunggame.features.ratinghistory

import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.OrthographicCamera
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import valtaren.zungjunggame.chart.ChartGesture
import valtaren.zungjunggame.chart.ChartGestureRecognizer
import valtaren.zungjunggame.chart.ChartViewport
import valtaren.zungjunggame.chart.ChartWindowEase
import valtaren.zungjunggame.chart.applying
import valtaren.zungjunggame.input.InputProfile
import valtaren.zungjunggame.net.RatingCandle
import valtaren.zungjunggame.net.RatingHistoryClient
import valtaren.zungjunggame.net.RatingHistoryPublication
import valtaren.zungjunggame.net.RatingHistoryStatus
import valtaren.zungjunggame.net.RatingHistoryTiles
import valtaren.zungjunggame.platform.PlatformTimeZone
import valtaren.zungjunggame.render.fonts.Fonts
import valtaren.zungjunggame.ui.Canvas
import valtaren.zungjunggame.ui.Component
import valtaren.zungjunggame.ui.ComponentAction
import valtaren.zungjunggame.ui.ComponentId
import valtaren.zungjunggame.ui.Constraints
import valtaren.zungjunggame.ui.Frame
import valtaren.zungjunggame.ui.GestureHost
import valtaren.zungjunggame.ui.HitRegions
import valtaren.zungjunggame.ui.Layout
import valtaren.zungjunggame.ui.Rect
import valtaren.zungjunggame.ui.RouteUiActions
import valtaren.zungjunggame.ui.StatePort
import valtaren.zungjunggame.ui.stack.RatingHistoryTarget
import valtaren.zungjunggame.ui.stack.Route

/**
 * The default client factory: one history client, created once and returned
 * by every call of the factory.
 */
fun defaultRatingHistory(): () -> RatingHistoryClient {
    // Each call of defaultRatingHistory makes its own client. A default argument is evaluated at
    // every construction that omits it, so each such construction gets a separate client, while
    // every call of one returned lambda yields the same one.
    val client = RatingHistoryClient()
    return { client }
}

/**
 * Every collaborator is injectable. history and camera are factories invoked on each use: camera
 * is called on every draw. The default StatePort always reads null, so without a real port motion
 * takes the no-target path every frame.
 */
internal class RatingHistoryComponent(
    route: Route,
    private val overlay: RatingHistoryOverlay = RatingHistoryOverlay(),
    private val history: () -> RatingHistoryClient = defaultRatingHistory(),
    private val camera: () -> Camera = { OrthographicCamera() },
    private val state: StatePort<RatingHistoryState> = StatePort { null },
    private val profile: InputProfile = InputProfile.detect(),
) : Component, GestureHost {
    override val id: ComponentId = ComponentId(route.key)

    // The recognizer turns pointers and the wheel into ChartGestures. windowEase animates the
    // painted window toward the settled one. firstWindow stays true until a coverage request
    // actually goes out, which makes early requests immediate.
    private val recognizer = ChartGestureRecognizer()
    private val windowEase = ChartWindowEase()
    private var firstWindow = true

    // The plot rect from the last motion measurement. Presses and the wheel are hit-tested against
    // it, and its width feeds level selection. It is zero-sized until the first motion frame.
    private var plot: Rect = Rect(0f, 0f, 0f, 0f)
    // Set only when a press lands on an enabled control. Until release, it makes every further
    // press be swallowed.
    private var pressedControl: Control? = null
    // pressedOnPlot, dragged and the press point decide on release whether the press counts as a
    // tap.
    private var pressedOnPlot = false
    private var dragged = false
    private var pressX = 0f
    private var pressY = 0f
    // The popup anchor on press-hover profiles. It is cleared whenever the window moves, and by
    // presses outside the plot.
    private var tap: Tap? = null
    // The level whose candles are actually drawn. It can lag selectedLevel until the new level's
    // coverage is held.
    private var displayLevel: Int? = null
    // The eased viewport computed near the end of motion. draw prefers it over the stored window.
    private var paintedWindow: ChartViewport? = null
    // The last level chosen by RatingChartLevel.select, fed back to it as previous. It is seeded
    // once from the persisted level.
    private var selectedLevel: Int? = null
    // lastRequestRun, lastRequestLevel and settleRequested remember the last coverage request so
    // driveRequests can skip repeats.
    private var lastRequestRun: LongRange? = null
    private var lastRequestLevel: Int? = null
    // The target the ease belongs to. When the target changes, the ease is discarded so no
    // animation runs from the old target's range.
    private var windowTarget: RatingHistoryTarget? = null
    private var settleRequested = false
    // The interaction state of the previous motion frame, used to detect the frame on which a
    // gesture and its inertia end.
    private var wasInteracting = false
    // A cache of the series built from coverage. It is rebuilt only when the client's
    // coverageVersion, the level or the target changes. The series == null check forces the first
    // build whatever the sentinel values are.
    private var series: RatingChartSeries? = null
    private var seriesVersion = Long.MIN_VALUE
    private var seriesLevel = -1
    private var seriesTarget: RatingHistoryTarget? = null
    // Monotonic milliseconds at construction, on the same nanoTime clock as nowMs.
    private val openedAtMs = System.nanoTime() / 1_000_000

    /** True once the opening grace period of [OPENING_LOADING_GRACE_MS] has passed. */
    private fun loadingVisible(): Boolean =
        nowMs() - openedAtMs >= OPENING_LOADING_GRACE_MS

    // A one-shot flag so the grace-period wake is requested only once per component.
    private var openingWakeAsked = false

    // Clears any chart state the overlay carries before the first frame.
    init {
        overlay.resetChart()
    }

    // The order of steps matters here. Gestures are applied against the window painted before this
    // frame's ease step. The ease then advances, and the painted window is recomputed from the
    // advanced ease. Level, display level, requests and persistence all use the settled viewport,
    // not the painted one. Last, the method decides whether to keep painting or to sleep until a
    // deadline.
    override fun motion(frame: Frame) {
        val owner = history()
        // The client is ticked before its target, publication or coverage are read, so this frame
        // sees its latest state.
        owner.tick()

        val camera = frame.constraints
        val current = state.read()
        val target = current?.target
        // The footer shows only while the client on this target has an error, which changes the
        // measured geometry, so the plot is remeasured every frame.
        plot = RatingHistoryOverlay.measure(camera.worldWidth, camera.worldHeight, showsFooter(target)).plot

        // With no target, the ease and painted window are dropped and the overlay is advanced with
        // nulls. Only client deadlines can wake the frame.
        if (target == null) {
            windowEase.clear()
            windowTarget = null
            paintedWindow = null
            overlay.advanceChart(camera.deltaSec, series = null, viewport = null, target = null)
            scheduleDeadlineWake(frame, owner)
            wasInteracting = false
            return
        }
        // The client is shared, so it is reopened only when its target differs from this route's
        // target.
        if (owner.target != target) owner.open(target)
        scheduleOpeningGraceWake(frame)
        if (target != windowTarget) {
            windowEase.clear()
            windowTarget = target
        }

        val publication = owner.publication
        // The viewport built from the stored window and the publication bounds. A gesture that
        // moves the window replaces it.
        var settled = viewportFor(current, publication)
        var moved = false

        // Gestures operate on the exact eased transform visible during the current motion frame.
        val preUpdate = paintedWindowFor(current, publication)
        // preUpdate is null when there are neither publication bounds nor a stored window. The
        // recognizer is then not updated at all this frame.
        if (preUpdate != null) {
            var domain: ChartViewport = preUpdate
            val area = gestureArea()
            val gestures = recognizer.update(camera.pointers, camera.deltaSec, area)
            // Gestures are folded in order onto the running domain. moved records whether any of
            // them changed it.
            for (gesture in gestures) {
                val next = domain.applying(gesture, area.width)
                if (windowMoved(domain, next)) moved = true
                domain = next
            }
            // After a real move, the gesture result becomes the settled window and the ease is
            // snapped to it, so the painted window matches the gesture on this frame.
            if (moved) {
                settled = domain
                windowEase.snapTo(domain.fromEpochMs, domain.toEpochMs)
            } else if (recognizer.isCoasting && gestures.isNotEmpty() && !windowMoved(preUpdate, domain)) {
                // Nothing can move any more (left/right edge or limits): cancel inertia right here.
                recognizer.stopInertia()
            }
        }

        val interacting = recognizer.isActive || recognizer.isCoasting
        // True only on the first frame after both the active gesture and its inertia have ended.
        // It makes the coverage request for the final window immediate.
        val released = wasInteracting && !interacting
        // A changed window means an old long-press answers a foreign point.
        if (moved) tap = null

        // The ease target follows the settled window each frame. With no viewport, the ease is
        // cleared.
        if (settled != null) {
            windowEase.setTarget(settled.fromEpochMs, settled.toEpochMs)
            windowEase.advance(camera.deltaSec)
        } else {
            windowEase.clear()
        }

        // This is recomputed after the ease advanced, so draw and the next gestures see this
        // frame's eased window.
        val geometryWindow = paintedWindowFor(current, publication)
        paintedWindow = geometryWindow

        if (settled != null) {
            // The persisted level is used only while nothing has been selected yet. After that,
            // selectedLevel stays in control.
            if (selectedLevel == null) selectedLevel = current?.level
            val levelTarget = resolveLevel(settled, publication)
            // A null level means no series can be drawn, so the overlay gets no viewport.
            if (levelTarget != null) {
                // display is the level that actually has coverage to show, which can differ from
                // levelTarget.
                val display = resolveDisplay(owner, levelTarget, settled, publication)
                val requested = driveRequests(
                    owner,
                    levelTarget,
                    settled,
                    publication,
                    // The first window requests immediately instead of waiting for a settle.
                    immediate = released || firstWindow,
                )
                if (requested) firstWindow = false
                // The overlay is given the settled viewport and the display level's series for the
                // current target.
                overlay.advanceChart(camera.deltaSec, seriesFor(owner, display, target), settled, target)
            } else {
                overlay.advanceChart(camera.deltaSec, series = null, viewport = null, target = target)
            }
            // force = moved means a stored window is created from nothing only after a gesture
            // moved it. An existing stored window is rewritten whenever it drifts.
            persistWindow(frame, current, target, settled, force = moved)
        } else {
            overlay.advanceChart(camera.deltaSec, series = null, viewport = null, target = target)
        }

        wasInteracting = interacting
        // Painting continues while a gesture or inertia runs, while the overlay animates, or while
        // the window eases. Only when all of these are idle is the frame left to the deadline
        // wake.
        if (interacting) frame.keepPainting()
        if (overlay.chartAnimating || windowEase.isEasing) {
            frame.keepPainting()
        } else if (!interacting) {
            // Idle: sleep until the owner's next deadline instead of busy-polling the clock.
            scheduleDeadlineWake(frame, owner)
        }
    }

    /** Wakes the frame at [RatingHistoryClient.nextDeadlineInMs] while the owner is loading;
     *  keeps painting when no future deadline is known. */
    private fun scheduleDeadlineWake(frame: Frame, owner: RatingHistoryClient) {
        // Nothing is scheduled unless the client is loading. A missing or non-positive delay falls
        // back to painting every frame.
        if (!owner.loading) return
        val delay = owner.nextDeadlineInMs
        if (delay != null && delay > 0L) {
            frame.wakeAfter(delay)
        } else {
            frame.keepPainting()
        }
    }

    /** Asks once for a wake at the end of the opening loading grace period. */
    private fun scheduleOpeningGraceWake(frame: Frame) {
        // Called from motion and draw, whichever runs first. For example, 100 ms after opening,
        // remaining is 150, so the frame wakes exactly when the loading indicator may appear. Past
        // the grace period, no wake is asked.
        if (openingWakeAsked) return
        openingWakeAsked = true
        val remaining = OPENING_LOADING_GRACE_MS - (nowMs() - openedAtMs)
        if (remaining > 0L) frame.wakeAfter(remaining)
    }

    private fun nowMs(): Long = System.nanoTime() / 1_000_000

    // Hit regions hold only the close action. Gesture regions hold the plot plus only the controls
    // that are currently enabled, and retry only when its rect exists.
    override fun layout(frame: Frame): Layout {
        val camera = frame.constraints
        val open = state.read()
        val target = open?.target
        val owner = history()
        // Until motion reopens the client on this target, its publication belongs to another
        // target and is ignored.
        val ownerForTarget = target != null && owner.target == target
        val geometry = RatingHistoryOverlay.measure(camera.worldWidth, camera.worldHeight, showsFooter(target))
        val gestures = HitRegions<ComponentAction>().apply { add(geometry.close, ComponentAction("ratingHistory.dismiss")) }

        val ownerPublication = if (ownerForTarget) owner.publication else null
        val viewport = target?.let { viewportFor(open, ownerPublication) }
        val controls = if (ownerForTarget && viewport != null) {
            controlsFor(owner, viewport, ownerPublication)
        } else {
            RatingHistoryControlsState(
                retryEnabled = ownerForTarget && retryEnabled(owner),
            )
        }
        val areas = buildList {
            add(geometry.plot)
            if (controls.zoomOutEnabled) add(geometry.controls.zoomOut)
            if (controls.zoomInEnabled) add(geometry.controls.zoomIn)
            if (controls.allTimeEnabled) add(geometry.controls.allTime)
            if (controls.retryEnabled) geometry.retry?.let(::add)
        }
        return Layout(hitRegions = gestures, panel = geometry.panel, gestureRegions = areas, scrollable = true)
    }

    // The render is built from the route state, the client and what motion last left.
    // paintedWindow falls back to the stored viewport, and displayLevel falls back to a fresh
    // level choice.
    override fun draw(frame: Frame, canvas: Canvas) {
        val constraints = frame.constraints
        val owner = history()
        val ui = state.read()
        val target = ui?.target
        // Draw can run before motion, so it also requests the opening grace wake.
        if (target != null) scheduleOpeningGraceWake(frame)

        val owned = target != null && owner.target == target
        val ownerPublication = if (owned) owner.publication else null
        val viewport = target?.let { viewportFor(ui, ownerPublication) }
        val windowViewport = paintedWindow ?: viewport
        // resolvedLevel does not write selectedLevel, so drawing never changes the selection.
        val level = displayLevel ?: viewport?.let { resolvedLevel(it, ownerPublication) }
        val displaySeries = if (target != null && level != null) {
            seriesFor(owner, level, target)
        } else {
            null
        }
        // The render carries the target it was built for.
        val chart = target?.let {
            // While the client still serves another target, the chart shows Loading with no
            // failure and only a retry flag.
            val phase = if (owned) {
                phaseFor(owner, level, viewport, ownerPublication, displaySeries)
            } else {
                RatingHistoryPhase.Loading
            }
            val error = if (owned) owner.error else null
            val controls = if (owned && viewport != null) {
                controlsFor(owner, viewport, ownerPublication)
            } else {
                RatingHistoryControlsState(
                    retryEnabled = owned && retryEnabled(owner),
                )
            }
            // The popup is resolved against the painted window so it matches what is on screen.
            val tooltip = popupFor(constraints, windowViewport, displaySeries)
            RatingChartRender(
                target = it,
                viewport = windowViewport,
                level = level,
                series = displaySeries,
                phase = phase,
                publication = ownerPublication,
                failure = error,
                controls = controls,
                popup = tooltip,
                loadingVisible = loadingVisible(),
            )
        }
        overlay.render(canvas.batch, camera(), constraints.worldWidth, constraints.worldHeight, target, constraints.pointerX, constraints.pointerY, chart)
    }

    // Returns null unless a viewport, a series and an overlay chart area all exist. Press-hover
    // profiles anchor the popup at the last tap. Other profiles use the live pointer, which must
    // be non-NaN and inside the chart area. Carry markers win over candles. Each popup carries the
    // platform time-zone offset at its item's start.
    private fun popupFor(camera: Constraints, viewport: ChartViewport?, displaySeries: RatingChartSeries?): RatingHistoryPopup? {
        if (viewport == null || displaySeries == null) return null
        val plotArea = overlay.chartArea ?: return null
        val pointerX: Float
        val pointerY: Float
        if (profile.usesPressHover) {
            val anchor = tap ?: return null
            pointerX = anchor.x
            pointerY = anchor.y
        } else {
            // Hover follows the pointer directly.
            pointerX = camera.pointerX
            pointerY = camera.pointerY
            if (pointerX.isNaN() || pointerY.isNaN() || !plotArea.contains(pointerX, pointerY)) return null
        }

        // Carry markers are checked before the candle proximity test.
        overlay.carryAt(pointerX, pointerY)?.let {
            return RatingHistoryPopup.Carry(
                it,
                pointerX,
                pointerY,
                PlatformTimeZone.offsetMinutesAt(it.fromMs),
            )
        }

        val candle = candleUnderPointer(pointerX, pointerY, viewport, displaySeries, plotArea) ?: return null
        return RatingHistoryPopup.Candle(
            candle,
            pointerX,
            pointerY,
            PlatformTimeZone.offsetMinutesAt(candle.startMs),
        )
    }

    /** The candle whose drawn minimal-body band the pointer can actually reach — what the hover
     *  highlights, and what decides whether a popup exists at all. */
    private fun candleUnderPointer(
        pointerX: Float,
        pointerY: Float,
        viewport: ChartViewport,
        displaySeries: RatingChartSeries,
        plotArea: RatingChartArea,
    ): RatingCandle? {
        // Maps the pointer's x to an epoch time within the viewport.
        val epochMs = viewport.epochAtPlotX(
            plotX = pointerX,
            plotLeft = plotArea.left,
            plotWidthPx = plotArea.width,
        )
        // Touch: one reach radius, identical on every zoom level. Pointer: half of the
        // series' bucket.
        val reachMs = if (profile.usesPressHover) {
            viewport.spanMs * (Fonts.px(TOUCH_REACH_DP) / plotArea.width)
        } else {
            // For example, hourly buckets of 3,600,000 ms give a reach of 1,800,000 ms either
            // side.
            displaySeries.bucketMs / 2.0
        }
        val candle = displaySeries.candleNear(epochMs, reachMs) ?: return null

        // A candle near in time still needs the pointer near its drawn band. For a band from 100
        // to 104 with a minimum pick height of 24 px, the centre is 102 and the reach is 12, so a
        // y from 90 to 114 picks it.
        val band = overlay.candleBand(candle) ?: return null
        val centreY = (band.start + band.endInclusive) * 0.5f
        val reachPx = max(band.endInclusive - band.start, Fonts.px(MIN_PICK_BAND_DP)) * 0.5f
        return if (abs(pointerY - centreY) <= reachPx) candle else null
    }

    /** The overlay's chart area, or [plot] while the overlay has none. */
    private fun gestureArea(): Rect {
        // Gestures use the area the chart is actually drawn in once the overlay has one.
        val area = overlay.chartArea ?: return plot
        return Rect(area.left, area.bottom, area.width, area.height)
    }

    // There are three outcomes. A press on a control (while no gesture is active) only records
    // which enabled control was hit. A press joins an active gesture. Otherwise the press starts a
    // new gesture, which is accepted only inside the plot.
    override fun onGesturePress(x: Float, y: Float, frame: Frame): Boolean {
        // While a control is held, further presses are swallowed.
        if (pressedControl != null) return true
        if (!recognizer.isActive) {
            val current = state.read()
            val target = current?.target
            val geometry = RatingHistoryOverlay.measure(
                frame.constraints.worldWidth, frame.constraints.worldHeight, showsFooter(target))
            // All control rects are hit-tested regardless of whether they are enabled. A press on
            // a disabled control leaves pressedControl null but is still consumed and stops
            // inertia.
            val controlHit = geometry.controls.rects.any { it.contains(x, y) } ||
                (geometry.retry?.contains(x, y) == true)
            if (controlHit) {
                recognizer.stopInertia()
                val owner = history()
                if (target != null) {
                    val ownerForTarget = owner.target == target
                    val ownerPublication = if (ownerForTarget) owner.publication else null
                    val viewport = viewportFor(current, ownerPublication)
                    val availability = if (ownerForTarget && viewport != null) {
                        controlsFor(owner, viewport, ownerPublication)
                    } else {
                        RatingHistoryControlsState(retryEnabled = ownerForTarget && retryEnabled(owner))
                    }
                    pressedControl = controlAt(geometry, availability, x, y)
                }
                frame.keepPainting()
                return true
            }
        }

        if (recognizer.isActive) {
            // A press during an ongoing gesture joins it.
        } else {
            // A press outside the plot dismisses the tap popup and is left unhandled.
            if (!plot.contains(x, y)) {
                tap = null
                return false
            }
            pressedOnPlot = true
            dragged = false
            pressX = x
            pressY = y
        }
        // Reached both for a fresh plot press and for a press joining an ongoing gesture.
        recognizer.begin()
        frame.keepPainting()
        return true
    }

    override fun onGestureDrag(x: Float, y: Float, dragging: Boolean, frame: Frame) {
        // Any drag report marks the press, so its release cannot become a tap.
        if (dragging) dragged = true
    }

    // A held control fires only if the release lands on that control's rect, which is remeasured
    // at release time. Otherwise the gesture ends, and on press-hover profiles an undragged plot
    // press counts as a tap when it travels at most 12. For example, a press at (100,100) released
    // at (106,108) travels 10 and becomes a tap.
    override fun onGestureRelease(x: Float, y: Float, frame: Frame): Boolean {
        pressedControl?.let { control ->
            pressedControl = null
            if (releasedOver(control, x, y, frame)) applyControl(control, frame)
            frame.keepPainting()
            return true
        }
        recognizer.end()
        val travel = hypot((x - pressX).toDouble(), (y - pressY).toDouble()).toFloat()
        if (profile.usesPressHover && pressedOnPlot && !dragged && travel <= 12f) tap = Tap(x, y)
        pressedOnPlot = false
        frame.keepPainting()
        return true
    }

    // Cancelling drops the held control and the plot press without producing a tap or firing a
    // control. An existing tap is kept.
    override fun onGestureCancel(frame: Frame) {
        pressedControl = null
        pressedOnPlot = false
        recognizer.cancel()
        frame.keepPainting()
    }

    // Wheel gestures are applied to the stored window, not the painted one, and coverage is
    // requested immediately. Motion then eases toward the written window once the state reads it
    // back. This runs only when the client is on this route's target and a viewport exists.
    override fun onWheel(
        amountY: Float,
        x: Float,
        y: Float,
        amountX: Float,
        frame: Frame,
    ): Boolean {
        // Wheel input is always consumed, even outside the plot.
        if (!plot.contains(x, y)) return true
        val owner = history()
        val ui = state.read() ?: return true
        val target = ui.target
        if (owner.target != target) return true
        val publication = owner.publication
        val original = viewportFor(ui, publication) ?: return true
        var domain = original
        val area = gestureArea()
        val gestures = recognizer.wheel(amountY, x, y, amountX, area)
        if (gestures.isEmpty()) return true
        for (gesture in gestures) {
            domain = domain.applying(gesture, area.width)
        }
        val moved = windowMoved(original, domain)
        val levelTarget = resolveLevel(domain, publication)
        if (levelTarget != null) {
            resolveDisplay(owner, levelTarget, domain, publication)
            driveRequests(owner, levelTarget, domain, publication, immediate = true)
            firstWindow = false
        }
        persistWindow(frame, ui, target, domain, force = moved)
        frame.keepPainting()
        return true
    }

    /** Builds the viewport from the publication's event bounds and a stored window. */
    private fun viewportFor(
        state: RatingHistoryState?,
        publication: RatingHistoryPublication?,
        persisted: RatingHistoryWindow? = state?.window,
    ): ChartViewport? {
        val first = publication?.firstEventAt
        val last = publication?.lastEventAt
        val stored = persisted?.takeIf { it.toEpochMs > it.fromEpochMs }
        if (first != null && last != null) {
            val allFrom = first.toDouble()
            val allTo = max(last.toDouble(), allFrom + 1.0)
            val seeded = stored?.let { ChartViewport.of(allFrom, allTo, it.fromEpochMs, it.toEpochMs) }
                ?: ChartViewport.of(allFrom, allTo, allFrom, allTo)
            return seeded.withBounds(allFrom, allTo)
        }
        if (stored == null) return null
        return ChartViewport.of(stored.fromEpochMs, stored.toEpochMs, stored.fromEpochMs, stored.toEpochMs)
    }

    // Uses the ease's current value when it has one, otherwise the stored window, under the same
    // bounds as viewportFor.
    private fun paintedWindowFor(
        state: RatingHistoryState?,
        publication: RatingHistoryPublication?,
    ): ChartViewport? {
        val painted = if (windowEase.hasValue) {
            RatingHistoryWindow(windowEase.fromEpochMs, windowEase.toEpochMs)
        } else {
            state?.window
        }
        return viewportFor(state, publication, painted)
    }

    // The only place selectedLevel is written from a selection. resolvedLevel makes the same call
    // without the write.
    private fun resolveLevel(viewport: ChartViewport, publication: RatingHistoryPublication?): Int? {
        val level = RatingChartLevel.select(
            previous = selectedLevel,
            spanMs = viewport.spanMs,
            plotWidthPx = plot.width,
            atAllTime = isAllTime(viewport, publication),
            allTimeLevel = publication?.allTimeLevel,
            fromMs = viewport.fromEpochMs,
            toMs = viewport.toEpochMs,
        )
        selectedLevel = level
        return level
    }

    private fun resolvedLevel(viewport: ChartViewport, publication: RatingHistoryPublication?): Int? =
        RatingChartLevel.select(
            previous = selectedLevel,
            spanMs = viewport.spanMs,
            plotWidthPx = plot.width,
            atAllTime = isAllTime(viewport, publication),
            allTimeLevel = publication?.allTimeLevel,
            fromMs = viewport.fromEpochMs,
            toMs = viewport.toEpochMs,
        )

    // Three cases. With nothing displayed yet, it shows the target level if held, else a coarse
    // fallback. When the target is already displayed but not held, it may drop to the fallback.
    // When the target differs, it switches only once the target is held. For example, while level
    // 10 is shown and level 12 is not yet held, 10 stays.
    private fun resolveDisplay(
        owner: RatingHistoryClient,
        targetLevel: Int,
        viewport: ChartViewport,
        publication: RatingHistoryPublication?,
    ): Int {
        val current = displayLevel
        if (current == null) {
            displayLevel = if (holds(owner, targetLevel, viewport)) {
                targetLevel
            } else {
                coarseFallback(owner, targetLevel, viewport, publication)
            }
            return displayLevel ?: targetLevel
        }
        if (current == targetLevel) {
            if (holds(owner, targetLevel, viewport)) return targetLevel
            val fallback = coarseFallback(owner, targetLevel, viewport, publication)
            if (fallback != targetLevel) displayLevel = fallback
            return displayLevel ?: targetLevel
        }
        // The current level stays on screen until the target level's coverage is held.
        if (holds(owner, targetLevel, viewport)) displayLevel = targetLevel
        return displayLevel ?: targetLevel
    }

    private fun coarseFallback(
        owner: RatingHistoryClient,
        target: Int,
        viewport: ChartViewport,
        publication: RatingHistoryPublication?,
    ): Int {
        // The all-time level is used only if it differs from the target, is a rung from 0 until
        // 55, and is held for the viewport. Otherwise the target is kept even if not held.
        val coarse = publication?.allTimeLevel ?: return target
        return if (coarse == target || coarse !in 0 until 55) {
            target
        } else if (holds(owner, coarse, viewport)) {
            coarse
        } else {
            target
        }
    }

    private fun holds(owner: RatingHistoryClient, level: Int, viewport: ChartViewport): Boolean {
        // The window is widened to whole milliseconds; for example, 1000.4..2000.2 becomes
        // 1000..2001. An empty result counts as not held.
        val beginMs = kotlin.math.floor(viewport.fromEpochMs).toLong()
        val endMs = kotlin.math.ceil(viewport.toEpochMs).toLong()
        if (endMs <= beginMs) return false
        return owner.holds(level, beginMs, endMs)
    }

    private fun isAllTime(viewport: ChartViewport, publication: RatingHistoryPublication?): Boolean {
        val first = publication?.firstEventAt ?: return false
        val last = publication.lastEventAt ?: return false
        val allFrom = first.toDouble()
        val allTo = max(last.toDouble(), allFrom + 1.0)
        // The tolerance is at least 1 ms and grows with the span; a span of 1e12 ms allows 1000
        // ms.
        val tolerance = max(1.0, (allTo - allFrom) * 1e-9)
        return abs(viewport.fromEpochMs - allFrom) <= tolerance &&
            abs(viewport.toEpochMs - allTo) <= tolerance
    }

    private fun controlsFor(
        owner: RatingHistoryClient,
        viewport: ChartViewport,
        publication: RatingHistoryPublication?,
    ): RatingHistoryControlsState {
        // Without event bounds, only retry can be offered.
        if (publication?.firstEventAt == null || publication.lastEventAt == null) {
            return RatingHistoryControlsState(retryEnabled = retryEnabled(owner))
        }
        return RatingHistoryControlsState(
            zoomOutEnabled = zoomMoves(viewport, zoomIn = false),
            zoomInEnabled = zoomMoves(viewport, zoomIn = true),
            allTimeEnabled = !isAllTime(viewport, publication),
            retryEnabled = retryEnabled(owner),
        )
    }

    private fun showsFooter(target: RatingHistoryTarget?): Boolean {
        target ?: return false
        val owner = history()
        // The footer appears only while the client on this target reports an error. This decides
        // geometry everywhere the overlay is measured.
        return owner.target == target && owner.error != null
    }

    private fun retryEnabled(owner: RatingHistoryClient): Boolean {
        val error = owner.error ?: return false
        // Retry needs a retryable error and no load in flight.
        return error.retryable && !owner.loading
    }

    // One zoom unit: -1 narrows the window, +1 widens it.
    private fun zoomGesture(zoomIn: Boolean): ChartGesture =
        recognizer.zoomUnits(if (zoomIn) -1.0 else 1.0)

    private fun zoomMoves(viewport: ChartViewport, zoomIn: Boolean): Boolean {
        // A trial application of one zoom step. If the span would not change beyond the tolerance,
        // as at a zoom limit, that button is disabled.
        val next = viewport.applying(zoomGesture(zoomIn), contentWidthPx = 1f)
        val tolerance = max(1e-9, viewport.spanMs * 1e-9)
        return if (zoomIn) next.spanMs < viewport.spanMs - tolerance else next.spanMs > viewport.spanMs + tolerance
    }

    private fun phaseFor(
        owner: RatingHistoryClient,
        level: Int?,
        viewport: ChartViewport?,
        publication: RatingHistoryPublication?,
        displaySeries: RatingChartSeries?,
    ): RatingHistoryPhase {
        // Without a publication, any error shows as Error. Empty, NotReady and Pending take
        // precedence over an error. Only Ready consults the error, then candles in the window,
        // then held coverage; otherwise it stays Loading.
        val failure = owner.error
        if (publication == null) {
            return if (failure != null) RatingHistoryPhase.Error else RatingHistoryPhase.Loading
        }
        return when (publication.state) {
            RatingHistoryStatus.Empty -> RatingHistoryPhase.Empty
            RatingHistoryStatus.NotReady -> RatingHistoryPhase.NotReady
            RatingHistoryStatus.Pending -> RatingHistoryPhase.Pending
            RatingHistoryStatus.Ready -> when {
                failure != null -> RatingHistoryPhase.Error
                viewport != null && displaySeries != null &&
                    displaySeries.hasCandleBetween(viewport.fromEpochMs, viewport.toEpochMs) -> RatingHistoryPhase.Ready
                viewport != null && level != null && holds(owner, level, viewport) -> {
                    // Held coverage without candles: an empty stretch if a covered tile exists.
                    val covered = displaySeries != null &&
                        displaySeries.hasCoveredTileBetween(viewport.fromEpochMs, viewport.toEpochMs)
                    if (covered) RatingHistoryPhase.EmptyView else RatingHistoryPhase.Unavailable
                }
                else -> RatingHistoryPhase.Loading
            }
        }
    }

    private fun controlAt(
        geometry: RatingHistoryGeometry,
        actions: RatingHistoryControlsState,
        x: Float,
        y: Float,
    ): Control? = when {
        // Retry is checked first, and each control matches only while enabled.
        actions.retryEnabled && geometry.retry?.contains(x, y) == true -> Control.Retry
        actions.zoomOutEnabled && geometry.controls.zoomOut.contains(x, y) -> Control.ZoomOut
        actions.zoomInEnabled && geometry.controls.zoomIn.contains(x, y) -> Control.ZoomIn
        actions.allTimeEnabled && geometry.controls.allTime.contains(x, y) -> Control.AllTime
        else -> null
    }

    private fun releasedOver(control: Control, x: Float, y: Float, frame: Frame): Boolean {
        val current = state.read()
        // Geometry is remeasured at release, so if the footer appeared or vanished meanwhile, the
        // rects reflect the current state.
        val geometry = RatingHistoryOverlay.measure(
            frame.constraints.worldWidth,
            frame.constraints.worldHeight,
            showsFooter(current?.target),
        )
        return when (control) {
            Control.ZoomOut -> geometry.controls.zoomOut
            Control.ZoomIn -> geometry.controls.zoomIn
            Control.AllTime -> geometry.controls.allTime
            Control.Retry -> geometry.retry
        }?.contains(x, y) == true
    }

    // Retry goes straight to the client. The other controls apply one gesture to the stored
    // window, and a control that would not move the window does nothing, not even clearing the
    // tap. A move requests coverage immediately and always persists.
    private fun applyControl(control: Control, frame: Frame) {
        val owner = history()
        val current = state.read() ?: return
        val target = current.target
        if (owner.target != target) return
        if (control == Control.Retry) {
            owner.retry()
            frame.keepPainting()
            return
        }

        val publication = owner.publication
        val original = viewportFor(current, publication) ?: return
        val gesture = when (control) {
            Control.ZoomOut -> zoomGesture(zoomIn = false)
            Control.ZoomIn -> zoomGesture(zoomIn = true)
            Control.AllTime -> ChartGesture.AllTime
            Control.Retry -> return
        }
        val next = original.applying(gesture, gestureArea().width)
        if (!windowMoved(original, next)) return
        tap = null
        val levelTarget = resolveLevel(next, publication)
        if (levelTarget != null) {
            resolveDisplay(owner, levelTarget, next, publication)
            driveRequests(owner, levelTarget, next, publication, immediate = true)
            firstWindow = false
        }
        persistWindow(frame, current, target, next, force = true)
        frame.keepPainting()
    }

    /** Asks [owner] for coverage of the viewport when the level or the (capped) tile run changed,
     *  or once more for an immediate request after a non-immediate one. */
    private fun driveRequests(
        owner: RatingHistoryClient,
        level: Int,
        viewport: ChartViewport,
        publication: RatingHistoryPublication?,
        immediate: Boolean,
    ): Boolean {
        // No request goes out unless the client has a target and the publication is Ready. In that
        // case firstWindow stays set and the next window will request immediately.
        owner.target ?: return false
        if (publication?.state != RatingHistoryStatus.Ready) return false
        val beginMs = kotlin.math.floor(viewport.fromEpochMs).toLong()
        val endMs = kotlin.math.ceil(viewport.toEpochMs).toLong()
        if (endMs <= beginMs) return false
        val range = RatingHistoryTiles.tilesCovering(level, beginMs, endMs)
        // The compared run is capped at eight tiles.
        val capped = LongRange(
            range.first,
            min(range.last, range.first + 8L - 1L),
        )
        val changed = lastRequestLevel != level || capped != lastRequestRun
        // A repeat with the same level and run is skipped unless it is immediate and the previous
        // request was not. For example, frames during a drag request once, and the release then
        // sends one immediate request for the same run.
        if (!changed && (!immediate || settleRequested)) return false
        owner.requestCoverage(level, beginMs, endMs, immediate)
        lastRequestLevel = level
        lastRequestRun = capped
        settleRequested = immediate
        return true
    }

    private fun persistWindow(
        frame: Frame,
        current: RatingHistoryState?,
        target: RatingHistoryTarget?,
        viewport: ChartViewport,
        force: Boolean,
    ) {
        // Writes are dropped when the route's state is gone or now belongs to another target.
        // Without a stored window, only a forced call writes.
        if (current == null || current.target != target) return
        val open = current.window
        if (open == null && !force) return
        val nextWindow = RatingHistoryWindow(viewport.fromEpochMs, viewport.toEpochMs)
        // For example, a stored 1000.0..2000.0 and a new 1000.3..1999.8 at the same level are
        // within 0.5 ms at both ends, so nothing is written.
        val nextLevel = selectedLevel ?: current.level
        if (open != null &&
            abs(open.fromEpochMs - nextWindow.fromEpochMs) <= WINDOW_EPSILON_MS &&
            abs(open.toEpochMs - nextWindow.toEpochMs) <= WINDOW_EPSILON_MS &&
            current.level == nextLevel
        ) {
            return
        }
        frame.emit(
            RouteUiActions.write(
                codec = RatingHistoryCodec,
                value = RatingHistoryState(
                    target = target,
                    window = nextWindow,
                    level = nextLevel,
                ),
            ),
        )
    }

    private fun seriesFor(owner: RatingHistoryClient, level: Int, target: RatingHistoryTarget): RatingChartSeries? {
        if (owner.target != target) return null
        val version = owner.coverageVersion
        // The series is rebuilt only when the client's coverage version, the level or the target
        // changed.
        if (series == null || seriesVersion != version || seriesLevel != level || seriesTarget != target) {
            series = RatingChartSeries.of(owner.coverage(level))
            seriesVersion = version
            seriesLevel = level
            seriesTarget = target
        }
        return series
    }

    // Exact comparison that also covers the origin and latest offset, so a change to those counts
    // as a move even when both ends stay put.
    private fun windowMoved(before: ChartViewport, after: ChartViewport): Boolean =
        before.fromEpochMs != after.fromEpochMs ||
            before.toEpochMs != after.toEpochMs ||
            before.originEpochMs != after.originEpochMs ||
            before.latestOffsetMs != after.latestOffsetMs

    private enum class Control { ZoomOut, ZoomIn, AllTime, Retry }

    private data class Tap(val x: Float, val y: Float)

    private companion object {
        // Reach around a touch point when picking a candle.
        const val TOUCH_REACH_DP = 24f
        // Window changes below half a millisecond are not persisted.
        const val WINDOW_EPSILON_MS = 0.5
        // How long after opening the loading indicator stays hidden.
        const val OPENING_LOADING_GRACE_MS = 250L

        // Minimum height of a candle's pick band.
        const val MIN_PICK_BAND_DP = 24f
    }
}
