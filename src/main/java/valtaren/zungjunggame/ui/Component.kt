package valtaren.zungjunggame.ui

/**
 * Leaf in the ui tree. [layout] computes geometry for a [Frame], [motion] advances
 * animation each frame, and [draw] renders through the [Canvas].
 */
interface Component {
    /** Stable identity of this leaf. */
    val id: ComponentId

    /** Layout of this leaf for [frame]. */
    fun layout(frame: Frame): Layout

    /** Advance time-dependent state for [frame]. Default: no motion. */
    fun motion(frame: Frame) {}

    /** Draw this leaf for [frame] onto [canvas]. */
    fun draw(frame: Frame, canvas: Canvas)
}
