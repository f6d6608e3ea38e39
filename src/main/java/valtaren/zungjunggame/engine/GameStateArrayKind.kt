package valtaren.zungjunggame.engine

/**
 * Identifies which array in the game state changed.
 */
enum class GameStateArrayKind {
    /**
     * The trailing numbers match each constant's ordinal, so reordering these entries changes any
     * stored or compared ordinals.
     */
    Concealed,           // 0
    OpenChows,           // 1
    PungsKongs,          // 2
    UnknownTileCounts,   // 3
    PungKongCalledFrom,  // 4
    MeldCount,           // 5
    MeldKind,            // 6
    MeldValue,           // 7
    MeldClaimTile,       // 8
    MeldFrom,            // 9
}
