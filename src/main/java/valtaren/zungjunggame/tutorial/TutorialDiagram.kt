/*
 * Names the diagrams tutorial content can refer to. None is listed first and apart from the named
 * diagrams.
 */
package valtaren.zungjunggame.tutorial

/** Diagrams available to tutorial content. */
enum class TutorialDiagram {
    None,

    WallDead,
    SeatsTurns,
    TableOverview,
    ThreeSuits,
    Honors,
    TileTypes,
    SequenceExample,
    NotASequenceRun,
    WallBuild,
    RegularHand,
    SetKinds,
    KongAsTriplet,
    SeatWinds,
    TileTags,
}
