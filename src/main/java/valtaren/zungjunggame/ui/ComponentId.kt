package valtaren.zungjunggame.ui

import valtaren.zungjunggame.ui.stack.RouteKey

/** Branded component id: a leaf's stable identity, distinct from any other string. */
@JvmInline
value class ComponentId(val value: String)

/** The id of the leaf shown for the route keyed by [key]. */
fun ComponentId(key: RouteKey): ComponentId = ComponentId(key.value)
