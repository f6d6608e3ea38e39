@file:JvmName("LayoutKt")

package valtaren.zungjunggame.ui

/**
 * Without a mapping the world point is returned unchanged as local.
 */
fun localPoint(layout: Layout, x: Float, y: Float): Pair<Float, Float>? =
    layout.worldToLocal.let { if (it == null) x to y else it(x, y) }

/** A copy of this layout whose world-to-local mapping goes through [transform]. */
fun Layout.withLocalSpace(transform: Transform): Layout =
    Layout(ops, hitRegions, panel, scrollMaxY, scrollY, gestureRegions,
        scrollable, { x, y -> transform.toLocal(x, y) }, regions, space)
