/*
 * Holds the tiles and desired slots for one reconcile and tracks which are claimed. Strategies
 * read the used flags and call use, which marks both sides and retargets the tile.
 */
package valtaren.zungjunggame.render.tiles

class TileBoardReconcileContext(
    val tiles: List<VisualTile>,
    val desired: List<DesiredSlot>,
    val dealStagger: Boolean,
    private val retarget: (VisualTile, DesiredSlot) -> Unit,
) {
    /**
     * These follow tiles and desired by index, and every flag starts false.
     */
    private val usedVisuals = BooleanArray(tiles.size)
    private val usedDesired = BooleanArray(desired.size)

    val visualCount: Int get() = tiles.size
    val desiredCount: Int get() = desired.size

    val hasUnusedVisuals: Boolean get() = usedVisuals.any { !it }

    fun isVisualUsed(index: Int) = usedVisuals[index]
    fun isDesiredUsed(index: Int) = usedDesired[index]

    fun use(visualIndex: Int, desiredIndex: Int) {
        usedVisuals[visualIndex] = true
        usedDesired[desiredIndex] = true
        retarget(tiles[visualIndex], desired[desiredIndex])
    }
}
