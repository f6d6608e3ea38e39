/*
 * Records a discard's source as seat plus hand slot, where slot DRAWN (-1) marks the drawn tile.
 */
package valtaren.zungjunggame.session.table

data class DiscardOrigin(val seat: Int, val slot: Int) {
    companion object {
        const val DRAWN = -1

        fun drawn(seat: Int): DiscardOrigin = DiscardOrigin(seat, DRAWN)
        fun hand(seat: Int, slot: Int): DiscardOrigin = DiscardOrigin(seat, slot)
    }
}
