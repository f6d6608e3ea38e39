/*
 * Common row type for the tab; each row reports its stacked height.
 */
package valtaren.zungjunggame.features.online.hub

sealed interface ShadowRow {
    val height: Float
}
