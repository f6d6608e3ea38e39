/*
 * One matching pass that claims tile-slot pairs through the shared reconcile context.
 */
package valtaren.zungjunggame.render.tiles

internal fun interface TileBoardMatchStrategy {
    fun apply(context: TileBoardReconcileContext)
}
