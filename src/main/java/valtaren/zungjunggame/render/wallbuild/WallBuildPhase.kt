/*
 * Names the wall-build lesson stages; Faces, Copies and FaceDown match the layouts in
 * WallBuildPackLayouts.
 */
package valtaren.zungjunggame.render.wallbuild

enum class WallBuildPhase {
    Faces,
    Copies,
    FaceDown,
    Shuffle,
    Wall,
    WallPush,
}
