package valtaren.zungjunggame.net

/**
 * One tile entry inside a [MeldWire]: the tile type plus whether it is
 * shown open and whether it is laid rotated.
 */
data class MeldTileWire(
    val tileType: Int,
    val open: Boolean,
    val rotated: Boolean,
)
