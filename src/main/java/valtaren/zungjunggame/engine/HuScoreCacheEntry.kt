/*
 * Mutable record that holds a score together with the hand revision, tile, wall size, player
 * seats, decision type and kong flags it is keyed on; valid starts false.
 */
package valtaren.zungjunggame.engine

internal class HuScoreCacheEntry {
    var valid: Boolean = false
    var handRevision: Int = 0
    var tile: TileIndex = -1
    var liveWallSize: Int = -1
    var lastDiscarder: Int = -1
    var lastDrawnPlayer: Int = -1
    var seabedPlayer: Int = -1
    var decisionType: DecisionType = DecisionType.ActOnHand
    var lastDrawWasKongSupplement: Boolean = false
    var kongRobWindow: Boolean = false
    var score: Int = -1
}
