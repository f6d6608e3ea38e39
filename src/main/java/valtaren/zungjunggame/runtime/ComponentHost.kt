package valtaren.zungjunggame.runtime

import java.util.Collections
import java.util.IdentityHashMap
import valtaren.zungjunggame.input.FrameModel
import valtaren.zungjunggame.input.HitResolver
import valtaren.zungjunggame.input.Intent
import valtaren.zungjunggame.input.IntentSink
import valtaren.zungjunggame.input.ResolvedHit
import valtaren.zungjunggame.session.snapshots.SessionSnapshot
import valtaren.zungjunggame.session.table.DiscardOrigin
import valtaren.zungjunggame.ui.Canvas
import valtaren.zungjunggame.ui.Component
import valtaren.zungjunggame.ui.Constraints
import valtaren.zungjunggame.ui.Frame
import valtaren.zungjunggame.ui.FramePointers
import valtaren.zungjunggame.ui.GestureBridge
import valtaren.zungjunggame.ui.LayoutLookup
import valtaren.zungjunggame.ui.SpaceChildren
import valtaren.zungjunggame.ui.SpaceProvider
import valtaren.zungjunggame.ui.TextFieldHost
import valtaren.zungjunggame.ui.Transform
import valtaren.zungjunggame.ui.UiEnvironment
import valtaren.zungjunggame.ui.stack.ContentPolicy
import valtaren.zungjunggame.ui.stack.RouteInstance
import valtaren.zungjunggame.ui.stack.Router
import valtaren.zungjunggame.ui.stack.Stack
import valtaren.zungjunggame.ui.withLocalSpace

/**
 * Partitions the entries after [providerIndex], up to the next
 * [ContentPolicy.ProvidesSpace] (exclusive), into bands keyed by their
 * [ContentPolicy.InSpace.band]. Entries with any other content policy are skipped.
 */
internal fun spaceBands(
    entries: List<RouteInstance>,
    providerIndex: Int,
): Map<Int, List<RouteInstance>> {
    // Bands keep the entries' stack order within each band. A band with no entries gets no key
    // rather than an empty list.
    val bands = HashMap<Int, MutableList<RouteInstance>>()
    var i = providerIndex + 1
    while (i < entries.size) {
        // The scan stops at the next space provider, so its entries are never counted toward this
        // one.
        when (val policy = entries[i].spec.content) {
            is ContentPolicy.ProvidesSpace -> break
            is ContentPolicy.InSpace ->
                bands.getOrPut(policy.band) { ArrayList() }.add(entries[i])

            else -> {}
        }
        i++
    }
    return bands
}

/**
 * The runtime entry point: it owns the [Router] and the [ComponentRegistry], builds the per-frame
 * [Frame]s for every painted stack entry, and delivers component actions as intents to [intents].
 *
 * A component never calls [intents] directly. On an event it reports a [valtaren.zungjunggame.ui.ComponentAction]
 * up to this host, which maps it to an [Intent] through the [registry] and emits it.
 */
class ComponentHost(
    private val router: Router,
    private val registry: ComponentRegistry,
    private val ui: UiEnvironment,
    /** Live session at render time (owned elsewhere; the host never mutates it). */
    private val session: () -> SessionSnapshot,
    /** The seam intents are delivered to. */
    private val intents: IntentSink,
    /** Builds the per-frame model from the session. Defaults to [AppModel.absent]. */
    private val model: (SessionSnapshot, DiscardOrigin?) -> AppModel = { _, _ -> AppModel.absent },
    /** Diagnostic sink for the host's stack-change lines. Defaults to a no-op. */
    private val log: (String) -> Unit = {},
    /** Asks the frame loop for a frame after the given delay in milliseconds. Defaults to a no-op. */
    private val requestFrameAfter: (delayMs: Long) -> Unit = {},
) {

    // Set when a component asked to repaint; read and cleared by [consumePaintRequest].
    private var paintRequested = false

    /** A navigation controller over [router]. */
    val routes: RouteController
        get() = RouteController(router)

    /** The last-seen stack, the baseline handed to [onStackChanged]. */
    private var observedStack: Stack = router.stack

    init {
        // The observer records the new stack before calling onStackChanged, so the next change
        // compares against this one.
        router.addObserver { current ->
            val previous = observedStack
            observedStack = current
            onStackChanged(previous, current)
        }
        // Logs the stack the host started with, before any change.
        log("host restore ${keysOf(observedStack)}")
    }

    /**
     * Whether a repaint was requested since the last call. A painted gesture surface that is still
     * coasting always counts as a request.
     */
    fun consumePaintRequest(): Boolean {
        // Coasting surfaces force a repaint each frame until they settle, even with no component
        // action.
        if (paintedSurfaceCoasting()) paintRequested = true
        val asked = paintRequested
        paintRequested = false
        return asked
    }

    private fun paintedSurfaceCoasting(): Boolean =
        router.stack.paintRange.any { (it.component as? GestureBridge<*>)?.scrollCoasting() == true }

    fun appSnapshot(): AppSnapshot = AppSnapshot(router.stack, session())

    fun assembleModel(frameInput: DiscardOrigin? = null): AppModel = model(session(), frameInput)

    /**
     * Steps every painted component's motion. A focused text field keeps requesting paint; a frame
     * with a non-positive delta steps nothing.
     */
    fun motion(constraints: Constraints, frameModel: AppModel = assembleModel()) {
        for (entry in router.stack.paintRange) {
            val component = entry.component
            if (component is TextFieldHost && component.textFieldFocused) paintRequested = true
        }
        // Text-field paint requests are gathered first, so a paused or zero-delta frame still
        // keeps a focused field repainting.
        if (constraints.deltaSec <= 0f) return
        var space: Transform? = null
        for (entry in router.stack.paintRange) {
            val spec = entry.spec
            // An input owner starts outside any provided space.
            if (spec.ownsInput) space = null
            val parent = space
            val providesSpace = spec.content is ContentPolicy.ProvidesSpace
            val frame = frameInSpace(entry, constraints, parent, providesSpace, frameModel)
            entry.component.motion(frame)
            // Layout runs again here only to learn the provider's space for the entries above it.
            if (providesSpace) space = entry.component.layout(frame).space
        }
    }

    /**
     * Lays out every painted entry once and returns the resulting [FrameModel]. Entries below the
     * topmost input owner receive no pointer.
     */
    fun beginFrame(constraints: Constraints, frameModel: AppModel = assembleModel()): FrameModel {
        val entries = router.stack.paintRange
        val byComponent = IdentityHashMap<Component, RouteInstance>()
        for (entry in entries) byComponent[entry.component] = entry
        val inputOwnerIndex = entries.indexOfLast { it.spec.ownsInput }
        // Identity sets and maps key on the component instance, so two components that compare
        // equal still stay distinct.
        val occluded = Collections.newSetFromMap(IdentityHashMap<Component, Boolean>())
        // Index 0 as the input owner occludes nothing, and -1 (no owner) leaves every entry
        // pointer-live.
        if (inputOwnerIndex > 0) {
            for (i in 0 until inputOwnerIndex) occluded.add(entries[i].component)
        }
        var space: Transform? = null
        // The lookup reads frames lazily, so a component can ask for another entry's layout during
        // its own layout, once frames has been assigned.
        lateinit var frames: FrameModel
        val layouts = LayoutLookup { key -> frames.layoutOf(key) }
        frames = FrameModel { entry ->
            byComponent.getValue(entry.component)
            val spec = entry.spec
            // Space carries over between calls, so entries must be laid out bottom to top for each
            // to see the provider beneath it.
            if (spec.ownsInput) space = null
            val delivered = if (entry.component in occluded) {
                // NaN pointer coordinates and no pointers mean an occluded entry sees no press or
                // hover, while size and delta stay unchanged.
                constraints.copy(pointerX = Float.NaN, pointerY = Float.NaN, pointers = FramePointers.EMPTY)
            } else {
                constraints
            }
            val parent = space
            val providesSpace = spec.content is ContentPolicy.ProvidesSpace
            val component = entry.component
            // Size and delta come from the undelivered constraints; only the pointer data comes
            // from delivered.
            val frame = frameInSpace(entry, constraints, parent, providesSpace, frameModel, layouts, delivered)
            // In-space children lay out in the parent's local coordinates, so their layout is
            // mapped back through the parent to be hit-testable.
            val layout = if (parent != null && !providesSpace) {
                component.layout(frame).withLocalSpace(parent)
            } else {
                component.layout(frame)
            }
            if (providesSpace) space = layout.space
            FrameModel.Entry(frame, component, layout)
        }
        // Forces every entry to be laid out in stack order now, so the order matches what motion
        // steps and draw paints.
        for (entry in entries) frames.frameFor(entry)
        return frames
    }

    /**
     * Builds the frame for [entry]. Inside a parent space (and not itself a provider) the entry gets
     * the parent's size and the pointer mapped into the parent's local coordinates.
     */
    private fun frameInSpace(
        entry: RouteInstance,
        constraints: Constraints,
        parent: Transform?,
        providesSpace: Boolean,
        frameModel: Any,
        layouts: LayoutLookup = LayoutLookup { null },
        delivered: Constraints = constraints,
    ): Frame {
        if (parent != null && !providesSpace) {
            // A pointer that cannot be mapped into the parent becomes NaN, the same no-pointer
            // signal an occluded entry gets.
            val (localX, localY) = parent.toLocal(delivered.pointerX, delivered.pointerY) ?: (Float.NaN to Float.NaN)
            return frameFor(
                entry,
                Constraints(
                    parent.rect.width,
                    parent.rect.height,
                    localX,
                    localY,
                    constraints.deltaSec,
                    constraints.safeArea,
                    delivered.pointers.inSpace(parent),
                ),
                parent,
                frameModel,
                layouts,
            )
        }
        return frameFor(entry, delivered, parent, frameModel, layouts)
    }

    private fun frameFor(
        entry: RouteInstance,
        constraints: Constraints,
        space: Transform?,
        frameModel: Any,
        layouts: LayoutLookup = LayoutLookup { null },
    ): Frame {
        val route = entry.route
        return Frame(
            constraints,
            ui,
            space,
            { action ->
                paintRequested = true
                // Every action requests a paint, even when the registry maps it to no intent.
                registry.actionToIntent(route, action)?.let { intents.emit(it) }
            },
            layouts,
            frameModel,
            { paintRequested = true },
            { delayMs -> requestFrameAfter(delayMs) },
        )
    }

    /** Resolves a press at ([x], [y]) against the current stack. */
    fun resolve(frames: FrameModel, x: Float, y: Float): ResolvedHit? =
        HitResolver(frames).resolve(router.stack, x, y)

    /**
     * Delivers the resolved [hit] to the [intents] seam. Returns true iff an intent was emitted.
     */
    fun dispatch(hit: ResolvedHit?): Boolean = when (hit) {
        is ResolvedHit.On -> {
            val i = registry.actionToIntent(hit.instance.route, hit.action)
            // An action with no registered intent is dropped and reports false, so the caller can
            // treat the press as unhandled.
            if (i != null) emit(i) else false
        }
        is ResolvedHit.Outside -> registry.outsideIntent(hit.instance.route)
            ?.let { emit(it) } ?: false
        // A null hit means the press hit nothing on the stack.
        null -> false
    }

    /**
     * Routes a key-down event to the topmost painted text field that has focus.
     */
    fun textKeyDown(frames: FrameModel, keycode: Int): Boolean {
        // Searching from the top means that when several fields claim focus, the uppermost one
        // gets the key.
        val entry = router.stack.paintRange
            .asReversed()
            .firstOrNull { (frames.componentFor(it) as? TextFieldHost)?.textFieldFocused == true }
            ?: return false
        // Repeats the type check so host has the TextFieldHost type; the search above already
        // guarantees a match.
        val host = frames.componentFor(entry) as? TextFieldHost ?: return false
        return host.onKeyDown(keycode, frames.frameFor(entry))
    }

    /** Logs the stack's route keys whenever they change. */
    fun onStackChanged(previous: Stack, current: Stack) {
        // Only route keys are compared, so a stack change that keeps the same key sequence logs
        // nothing.
        if (previous.entries.map { it.route.key } != current.entries.map { it.route.key }) {
            log("host stack ${keysOf(previous)} -> ${keysOf(current)}")
        }
    }

    private fun keysOf(stack: Stack): String =
        stack.entries.joinToString(",") { it.route.key.value }

    /**
     * Paints the painted range in order. In-space entries after a space provider are painted by that
     * provider's space children instead.
     */
    fun draw(canvas: Canvas, frames: FrameModel) {
        val entries = router.stack.paintRange
        var providerIndex: Int? = null

        for ((i, entry) in entries.withIndex()) {
            val content = entry.spec.content
            val component = frames.componentFor(entry)

            // A ProvidesSpace entry whose component is not a SpaceProvider is drawn as a plain
            // entry and does not start a space.
            if (content is ContentPolicy.ProvidesSpace && component is SpaceProvider) {
                providerIndex = i
                paintEntry(entries, i, frames, canvas)
            } else if (content is ContentPolicy.InSpace && providerIndex != null) {
                // Painted by the active provider's space children.
            } else {
                component.draw(frames.frameFor(entry), canvas)
            }
        }
    }

    private fun paintEntry(
        entries: List<RouteInstance>,
        index: Int,
        frames: FrameModel,
        canvas: Canvas,
    ) {
        val entry = entries[index]
        val component = frames.componentFor(entry)

        if (entry.spec.content is ContentPolicy.ProvidesSpace && component is SpaceProvider) {
            val frame = frames.frameFor(entry)
            val layout = frames.layoutFor(entry)
            component.paintSpace(
                frame,
                layout,
                canvas,
                spaceChildren(entries, index, frames, canvas),
            )
        } else {
            val frame = frames.frameFor(entry)
            component.draw(frame, canvas)
        }
    }

    private fun spaceChildren(
        entries: List<RouteInstance>,
        providerIndex: Int,
        frames: FrameModel,
        canvas: Canvas,
    ): SpaceChildren {
        val space = frames.layoutFor(entries[providerIndex]).space
        val bands = spaceBands(entries, providerIndex)
        return SpaceChildren { band ->
            bands[band]?.let { members ->
                canvas.withTransform(space) {
                    for (child in members) {
                        // indexOf relies on each RouteInstance appearing once in the paint range;
                        // a child not found there would be passed -1.
                        paintEntry(entries, entries.indexOf(child), frames, canvas)
                    }
                }
            }
        }
    }

    /** Forwards [intent] to the seam and reports that one was emitted. */
    private fun emit(intent: Intent): Boolean {
        intents.emit(intent)
        // Always true: any intent that reaches here counts as emitted.
        return true
    }
}
