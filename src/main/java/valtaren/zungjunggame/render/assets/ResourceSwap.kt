@file:JvmName("ResourceSwapKt")

package valtaren.zungjunggame.render.assets

/**
 * Builds multiple graphics resources with build-then-dispose semantics.
 *
 * Every [trackPartial] value is disposed if building throws before the
 * replacement set has been returned. Otherwise the replacement is passed
 * to [publish], and afterwards, if [disposePrevious] is set, every element
 * of [previous] is disposed.
 */
inline fun <R> buildThenSwap(
    previous: List<R>,
    dispose: (R) -> Unit,
    disposePrevious: Boolean = true,
    build: (trackPartial: (R) -> R) -> List<R>,
    publish: (replacement: List<R>) -> Unit,
) {
    val partial = mutableListOf<R>()
    val replacement = try {
        // Each built resource is recorded as it is made, so a throw part way through still frees
        // everything created so far.
        build { partial += it; it }
    } catch (t: Throwable) {
        partial.forEach(dispose)
        throw t
    }

    // The replacement is published before the old set is disposed, so users are never left holding
    // a freed resource.
    publish(replacement)
    if (disposePrevious) previous.forEach(dispose)
}
