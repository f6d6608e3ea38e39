package valtaren.zungjunggame.engine

/**
 * Describes a single cell change in the game state.
 */
class GameStateCellChange {
    /**
     * The player field and arrayKind pick the array, and index picks the cell within it.
     */
    var index: Int = 0
    var oldValue: Int = 0
    var player: Int = 0
    var arrayKind: GameStateArrayKind = GameStateArrayKind.Concealed
}
