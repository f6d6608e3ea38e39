/*
 * Maps each discard tile type to its DiscardWait list; unknown types yield an empty list, and
 * readyTypes exposes the map's keys.
 */
package valtaren.zungjunggame.engine

class DiscardWaitTable(private val byDiscard: Map<Int, List<DiscardWait>>) {
    val readyTypes: Set<Int> = byDiscard.keys

    fun waitsFor(tileType: Int): List<DiscardWait> = byDiscard[tileType].orEmpty()

    val isEmpty: Boolean get() = byDiscard.isEmpty()

    companion object {
        val empty = DiscardWaitTable(emptyMap())
    }
}
