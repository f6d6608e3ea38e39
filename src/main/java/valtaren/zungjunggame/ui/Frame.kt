package valtaren.zungjunggame.ui

/**
 * A frame context: what a component needs while it places and draws itself — the constraints it
 * was given, the [UiEnvironment], the [layouts] registry and the model — and the callbacks it
 * calls out through (emit an action, request a repaint or a wake-up).
 */
class Frame(
    val constraints: Constraints,
    val env: UiEnvironment,
    /** The transform at this node, or null when there is none. */
    val space: Transform?,
    /** Emit a [ComponentAction] out of this component. */
    val emit: (ComponentAction) -> Unit,
    /** The [LayoutLookup] in scope; by default it resolves nothing. */
    val layouts: LayoutLookup = LayoutLookup { null },
    /** The application's model as of this frame; `Unit` when no model is in scope. */
    val model: Any = Unit,
    /** Asks the renderer to paint again next frame. */
    private val requestPaint: () -> Unit = {},
    /** Schedules a one-shot wake-up after the given number of milliseconds. */
    private val requestWake: (delayMs: Long) -> Unit = {},
) {
    /** Requests another paint on the next frame; call every frame while still animating. */
    fun keepPainting() = requestPaint()

    /** Arms a one-shot wake-up after [delayMs] milliseconds; negative delays are ignored. */
    fun wakeAfter(delayMs: Long) {
        // A zero delay still arms a wake-up; only a negative delay is dropped, so callers can pass
        // a computed remaining time without clamping it first.
        if (delayMs >= 0) requestWake(delayMs)
    }
}
