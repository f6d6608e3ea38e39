package valtaren.zungjunggame.net

/**
 * Wire shape of a meld: the ordered list of its tiles.
 */
data class MeldWire(
    val tiles: List<MeldTileWire>,
)
