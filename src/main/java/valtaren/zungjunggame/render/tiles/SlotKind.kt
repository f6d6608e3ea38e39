/*
 * Kinds of board slot that a tile can occupy, compared through SlotKey.kind.
 */
package valtaren.zungjunggame.render.tiles

enum class SlotKind {
    Hand,
    Drawn,
    River,
    Meld,
}
