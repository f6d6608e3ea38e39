package valtaren.zungjunggame.ui.stack

/**
 * An immutable view of the whole stack, bottom → top.
 *
 * `Stack.entries[0]` is always the `Screen` floor, and it is the only `Screen`;
 * route keys are unique. UI paints the contiguous top slice back to the nearest
 * `Opaque` presentation.
 */
class Stack(instances: List<RouteInstance>) {

    /**
     * Defensive copy, so later changes to the caller's list cannot break the invariants checked
     * below.
     */
    val entries: List<RouteInstance> = instances.toList()

    init {
        require(entries.isNotEmpty()) { "Stack must contain at least one entry" }
        require(entries[0].spec.role == LayerRole.Screen) { "Stack floor must be a Screen" }
        require(entries.count { it.spec.role == LayerRole.Screen } == 1) {
            "Stack must contain exactly one Screen"
        }
        val keys = entries.map { it.route.key }
        // Comparing against the set size catches any repeated key; the first occurrence is what
        // find() returns.
        require(keys.size == keys.toSet().size) { "Stack must not contain duplicate route keys" }
    }

    val floor: RouteInstance get() = entries.first()
    val top: RouteInstance get() = entries.last()

    /**
     * The contiguous top slice that should be **painted**: from the topmost `Opaque`
     * entry (the floor itself if none is opaque) up to the top.
     */
    val paintRange: List<RouteInstance>
        get() {
            // indexOfLast returns -1 when nothing is Opaque; coercing to 0 then paints from the
            // floor. For example, with [floor, Opaque, sheet], painting starts at index 1.
            val start = entries.indexOfLast { it.spec.policy.presentation == Presentation.Opaque }
                .coerceAtLeast(0)
            return entries.subList(start, entries.size)
        }

    fun contains(key: RouteKey): Boolean = find(key) != null

    fun find(key: RouteKey): RouteInstance? = entries.firstOrNull { it.route.key == key }

    fun topWhere(predicate: (LayerSpec) -> Boolean): RouteInstance? =
        entries.lastOrNull { predicate(it.spec) }

    /**
     * True iff **any** layer blocks automation, rather than only the top layer.
     */
    val anyBlocksAutomation: Boolean
        get() = entries.any { it.spec.blocksAutomation }

    /**
     * True iff the whole stack sits on the felt: every layer prefers the felt default.
     */
    val onFelt: Boolean
        get() = entries.all { it.spec.onFelt }

    /**
     * True iff the top layer is a menu surface.
     */
    val menuSurface: Boolean
        get() = top.spec.menuSurface
}
