package valtaren.zungjunggame.input

import valtaren.zungjunggame.ui.Component
import valtaren.zungjunggame.ui.Frame
import valtaren.zungjunggame.ui.Layout
import valtaren.zungjunggame.ui.stack.RouteInstance
import valtaren.zungjunggame.ui.stack.RouteKey

/**
 * Builds and caches a route's frame, its paired component and its layout.
 *
 * The cache key is [RouteKey], so instances of the same route share one [Entry]; [build] runs only
 * once per key until [clear].
 */
class FrameModel(private val build: (RouteInstance) -> Entry) {

  /** Frame plus its paired component and layout, built together. */
  class Entry(val frame: Frame, val component: Component, val layout: Layout)

  private val cache = HashMap<RouteKey, Entry>()

  /** Frame for this instance. */
  fun frameFor(instance: RouteInstance): Frame = entry(instance).frame

  /** Component for this instance. */
  fun componentFor(instance: RouteInstance): Component = entry(instance).component

  /** Layout for this instance. */
  fun layoutFor(instance: RouteInstance): Layout = entry(instance).layout

  /** Layout already built for this key (null if there is none). */
  fun layoutOf(key: RouteKey): Layout? = cache[key]?.layout

  /**
   * Keyed by route key, not instance: a second instance of the same route gets the first
   * instance's frame, component and layout, built from the first instance's data.
   */
  private fun entry(instance: RouteInstance): Entry =
    cache.getOrPut(instance.route.key) { build(instance) }

  /** Drops all cached entries. */
  fun clear() = cache.clear()
}
