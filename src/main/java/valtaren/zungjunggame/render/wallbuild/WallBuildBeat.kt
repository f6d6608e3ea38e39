/*
 * Immutable settings for one beat of the wall-building sequence: a body key, its phase, flags
 * choosing which overlays show, and dice and take-7 behaviour picked from the nested enums; the
 * last four flags default to false.
 */
package valtaren.zungjunggame.render.wallbuild

data class WallBuildBeat(
    val bodyKey: String,
    val phase: WallBuildPhase,
    val showSeatWinds: Boolean,
    val highlightEast: Boolean,
    val dice: DicePolicy,
    val showCountHighlight: Boolean,
    val take7: Take7Policy,
    val showWallBreak: Boolean,
    val showDeadWall: Boolean,
    val showDealHands: Boolean,
    val showDeal13thTile: Boolean = false,
    val showDeal14thEast: Boolean = false,
    val showLookHands: Boolean = false,
    val showSortHands: Boolean = false,
) {
    enum class DicePolicy { ClearRoll, RollOrRestore, ShowSettled, KeepRollHidden }
    enum class Take7Policy { Off, Reveal, Full }
}
