package valtaren.zungjunggame.ui.stack

import valtaren.zungjunggame.ui.Scope

/**
 * Owns the stack of live [RouteInstance]s and the small set of transitions.
 * It is ordinary Kotlin — no UI framework — so the invariant tests drive it directly.
 *
 * Each presented route gets its own [Scope] and [Component][valtaren.zungjunggame.ui.Component],
 * built when the route is pushed and disposed when it leaves. The [ComponentFactory]
 * owns component creation; this class owns lifecycle: create on push, dispose on
 * any transition that drops an instance, notify [onEntryRemoved] on removal.
 * That single disposal point is the lifetime rule.
 *
 * Every mutation produces a new [Stack] and notifies observers.
 */
class Router(
    initial: Route,
    private val components: ComponentFactory,
    private val specs: LayerSpecProvider,
    private val scope: Scope = Scope.root("router"),
    private val onEntryRemoved: (RouteKey) -> Unit = {},
) {
    var stack: Stack
        private set
    private val observers = mutableListOf<(Stack) -> Unit>()

    init {
        val first = instance(initial)
        // Checked before the first Stack exists, so a failure reports the route rather than a
        // generic floor error; the instance's scope is not disposed on this path.
        require(first.spec.role == LayerRole.Screen) { "Initial route must be a Screen" }
        stack = Stack(listOf(first))
    }

    /** The route on top of the stack. */
    val current: Route get() = stack.top.route

    fun addObserver(listener: (Stack) -> Unit) {
        observers += listener
    }

    // ---------------- transitions ----------------

    /** Push an overlay layer on top of the stack. */
    fun push(route: Route) {
        // Checked here for a readable message; Stack's own duplicate check would also reject it.
        require(!stack.contains(route.key)) { "Route already present: ${route.key}" }
        require(route !is Route.Screen) { "A screen is the floor, not a layer: ${route.key}" }
        update(stack.entries + instance(route))
    }

    /**
     * Insert [route] directly above the entry with [key]'s route, leaving every entry
     * above it untouched — how a dialog opens over a sheet.
     */
    fun pushAbove(key: RouteKey, route: Route) {
        val anchor = stack.entries.indexOfFirst { it.route.key == key }
        require(anchor >= 0) { "No entry to insert above: $key" }
        require(route !is Route.Screen) { "A screen is the floor, not a layer: ${route.key}" }
        require(!stack.contains(route.key)) { "Route already present: ${route.key}" }
        val entries = stack.entries
        // take/drop around anchor + 1 keeps every entry above the anchor in its order, so only the
        // new instance is added and update() disposes nothing.
        update(entries.take(anchor + 1) + instance(route) + entries.drop(anchor + 1))
    }

    /**
     * Push a [route] into the content-ordering group by its declared [ContentPolicy],
     * derived from the [specs] provider. The group starts above the last context layer
     * (or above the floor if there is none); the route is placed after every in-space
     * entry whose band does not exceed its own, so a higher [ContentPolicy.InSpace.band]
     * sits toward the top of the stack. A route that is not in-space counts as band 0.
     */
    fun pushContent(route: Route) {
        require(route !is Route.Screen) { "A screen is the floor, not a layer: ${route.key}" }
        require(!stack.contains(route.key)) { "Route already present: ${route.key}" }
        val entries = stack.entries
        // The content-ordering group lives above the context scrim (if any) and above
        // the floor.
        val contextEnd = entries.indexOfLast { it.spec.role == LayerRole.Context }
        // With no Context layer the group starts at index 1, just above the floor; coerceAtMost
        // keeps it within bounds, and since the Stack invariant keeps entries non-empty, it is 1
        // in practice.
        var insertAt = if (contextEnd >= 0) contextEnd + 1 else 1.coerceAtMost(entries.size)
        // Declared spec only: a Layer route's own policy override does not change which band it
        // sorts into.
        val band = (specs.specFor(route).content as? ContentPolicy.InSpace)?.band ?: 0
        // Skip every in-space entry at an equal or lower band: an equal band appends
        // toward the top, so the later-pushed route sits above its peers.
        while (insertAt < entries.size) {
            val other = entries[insertAt].spec.content
            // Stops at the first entry that is not in-space or has a higher band, so that entry
            // and everything above it stay on top. For example, with bands [1, 2, 5] above the
            // floor and a new band 2, the route lands between 2 and 5.
            if (other is ContentPolicy.InSpace && other.band <= band) insertAt++ else break
        }
        update(entries.take(insertAt) + instance(route) + entries.drop(insertAt))
    }

    /**
     * Insert [route] directly above the **floor** — beneath every layer already on top of
     * it. Unlike [pushAbove] with an arbitrary key, this does not depend on which route
     * currently tops the stack.
     */
    fun pushAboveFloor(route: Route) = pushAbove(stack.entries.first().route.key, route)

    /** Pop the top layer. No-op if only the floor remains. */
    fun pop(): Boolean {
        // The floor is never popped, so the stack never drops below one entry.
        if (stack.entries.size <= 1) return false
        update(stack.entries.dropLast(1))
        return true
    }

    /** Pop layers until [key] is on top. */
    fun popTo(key: RouteKey): Boolean {
        val index = stack.entries.indexOfFirst { it.route.key == key }
        // Returns false both for an unknown key and when key is already on top, since then nothing
        // would change.
        if (index < 0 || index == stack.entries.lastIndex) return false
        update(stack.entries.take(index + 1))
        return true
    }

    /** Remove the layer with [key] together with everything stacked above it. */
    fun remove(key: RouteKey): Boolean {
        val index = stack.entries.indexOfFirst { it.route.key == key }
        // Index 0 is the floor and -1 is an unknown key; both make no change.
        if (index <= 0) return false // never remove the floor via this path
        update(stack.entries.take(index))
        return true
    }

    /**
     * Remove exactly [key]'s entry, leaving every entry above it in place.
     * [remove] truncates to the entry's own index and so takes anything stacked on top of
     * it down too; this is for an overlay that can open over another — a dialog over a
     * sheet — so that tearing down one does not close the other.
     */
    fun removeExact(key: RouteKey): Boolean {
        val index = stack.entries.indexOfFirst { it.route.key == key }
        if (index <= 0) return false // never remove the floor via this path
        // Splices out the single entry; the Stack invariants still hold because the floor is
        // untouched.
        update(stack.entries.take(index) + stack.entries.drop(index + 1))
        return true
    }

    /**
     * Truncate the stack at the topmost non-floor layer that opted into back dismissal,
     * removing it and everything above it.
     */
    fun popDismissible(): Boolean {
        // Index 0 is excluded so the floor is never dismissed, even if its spec opts in.
        val index = stack.entries.indices.lastOrNull { index ->
            index > 0 && stack.entries[index].spec.dismissOnBack
        }
        if (index != null) {
            update(stack.entries.take(index))
            return true
        }
        return false
    }

    fun isOpen(key: RouteKey): Boolean = stack.contains(key)

    fun topSpec(): LayerSpec = stack.top.spec

    // ---------------- snapshot / restore ----------------

    /**
     * Snapshot the persistable entries, in order, with transient entries skipped.
     * [stateOf] maps each route instance to its route-owned persistent state.
     */
    fun snapshot(stateOf: (RouteInstance) -> String?): StackState {
        // Order is kept bottom to top; dropping transient entries can leave a list that restore
        // later rejects, for example one without its Screen floor.
        val entries = stack.entries
            .filter { it.spec.policy.persists }
            .map { entry -> entry.route.toEntryState(entry.spec.policy, stateOf(entry)) }
        return StackState(entries)
    }

    /**
     * Replace the current stack with one rebuilt from [state]. Returns `false` and
     * leaves the stack **unchanged** if the state is empty, contains an entry that
     * [toRoute] cannot resolve, an entry whose instance cannot be created, or does not
     * form a valid stack. The caller then falls through to its default entry.
     *
     * All entries are resolved into candidate [RouteInstance]s **before** any structural
     * mutation, and the partial set is disposed if resolution bails out. Only a fully
     * resolved state reaches [update], which both installs the final stack and asserts
     * the invariants.
     */
    fun restore(state: StackState): Boolean {
        if (state.entries.isEmpty()) return false // nothing persisted → fall through to default
        val rebuilt = ArrayList<RouteInstance>(state.entries.size)
        try {
            for (entry in state.entries) {
                // toRoute bails on an unknown key; instance() throws when a component
                // cannot be created — both abort before any structural mutation.
                val route = entry.toRoute() ?: run {
                    // Only instances from this restore are disposed; the live stack was never
                    // replaced.
                    disposeAll(rebuilt) // partial resolution cleanup — never touches live
                    return false
                }
                // instance() throws IllegalArgumentException when a component cannot be created;
                // the catch below cleans up the instances built so far.
                rebuilt += instance(route)
            }
        } catch (failure: IllegalArgumentException) {
            disposeAll(rebuilt) // partial resolution cleanup — never touches live
            return false
        }
        return try {
            // Fails if the rebuilt list has no Screen floor, more than one Screen, or duplicate
            // keys; the old stack stays in place.
            update(rebuilt) // validate-then-swap: install only a fully valid stack
            true
        } catch (failure: IllegalArgumentException) {
            // Reachable only if rebuilt could not hold the stack invariants.
            disposeAll(rebuilt)
            false
        }
    }

    /** Dispose a partial set of rebuilt instances after a failed restore. */
    private fun disposeAll(entries: List<RouteInstance>) {
        for (entry in entries) entry.scope.dispose()
    }

    // ---------------- internals ----------------

    private fun instance(route: Route): RouteInstance {
        val declared = specs.specFor(route)
        // Resolved before the scope is created, so a failing specFor allocates nothing.
        val resolved = (route as? Route.Layer)?.policy ?: declared.policy
        val entryScope = scope.child("route:${route.key}")
        // Only IllegalArgumentException is caught; any other failure from create leaves entryScope
        // undisposed and propagates.
        val component = try {
            components.create(route)
        } catch (failure: IllegalArgumentException) {
            // The scope was minted above but no instance will own it — dispose it here
            // or it leaks.
            entryScope.dispose()
            throw failure
        }
        return RouteInstance(
            route = route,
            component = component,
            // A layer route's own policy wins over the declared one.
            spec = declared.copy(policy = resolved),
            scope = entryScope,
        )
    }

    /** Publish the new stack, then dispose/clean entries removed by this update. */
    private fun update(next: List<RouteInstance>) {
        val previous = stack.entries
        // Building Stack checks the invariants first; if they fail, it throws before the field,
        // observers or disposal are touched.
        stack = Stack(next)
        // Observers see the new stack before removed scopes are disposed. Iterating a copy lets a
        // listener add observers without breaking the loop.
        observers.toList().forEach { it(stack) }
        for (old in previous) {
            // Identity comparison: an instance carried into the next list survives even if an
            // equal route exists, and only instances truly dropped are disposed. Restore, which
            // builds fresh instances, disposes every old entry.
            if (next.none { it === old }) {
                old.scope.dispose()
                onEntryRemoved(old.route.key)
            }
        }
    }
}
