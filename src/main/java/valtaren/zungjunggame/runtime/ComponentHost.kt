package valtaren.zungjunggame.runtime

import valtaren.zungjunggame.ui.stack.ContentPolicy
import valtaren.zungjunggame.ui.stack.RouteInstance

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
