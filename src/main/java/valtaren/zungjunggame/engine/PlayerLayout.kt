/*
 * Holds a separate snapshot of one player's tiles and melds, made either directly or from a
 * PlayerState through from. It copies every array it is given and then checks each array's size
 * and the meld count, so later changes to the source state do not reach the snapshot.
 */
package valtaren.zungjunggame.engine

/**
 * The defaults describe a player with no open chows, no pungs or kongs, no meld log entries and -1
 * in every called-from slot, so only concealed has to be passed.
 */
class PlayerLayout(
    concealed: IntArray,
    openChows: IntArray = IntArray(21),
    pungsKongs: IntArray = IntArray(34),
    pungKongCalledFrom: IntArray = IntArray(34) { -1 },
    meldCount: Int = 0,
    meldKind: IntArray = IntArray(4),
    meldValue: IntArray = IntArray(4),
    meldClaimTile: IntArray = IntArray(4),
    meldFrom: IntArray = IntArray(4),
) {
    companion object {
        fun from(ps: PlayerState): PlayerLayout =
            PlayerLayout(
                ps.concealed,
                ps.openChows,
                ps.pungsKongs,
                ps.pungKongCalledFrom,
                ps.meldCount,
                ps.meldKind,
                ps.meldValue,
                ps.meldClaimTile,
                ps.meldFrom,
            )
    }

    // Each array is copied here, before init runs its size checks on the copies; a wrong-sized
    // input fails with IllegalArgumentException.
    val concealed: IntArray = concealed.copyOf()
    val openChows: IntArray = openChows.copyOf()
    val pungsKongs: IntArray = pungsKongs.copyOf()
    val pungKongCalledFrom: IntArray = pungKongCalledFrom.copyOf()
    val meldKind: IntArray = meldKind.copyOf()
    val meldValue: IntArray = meldValue.copyOf()
    val meldClaimTile: IntArray = meldClaimTile.copyOf()
    val meldFrom: IntArray = meldFrom.copyOf()
    val meldCount: Int = meldCount

    init {
        require(this.concealed.size == 34) {
            "concealed size ${this.concealed.size}, expected 34"
        }
        require(this.openChows.size == 21) {
            "openChows size ${this.openChows.size}, expected 21"
        }
        require(this.pungsKongs.size == 34) {
            "pungsKongs size ${this.pungsKongs.size}, expected 34"
        }
        require(this.pungKongCalledFrom.size == 34) {
            "pungKongCalledFrom size ${this.pungKongCalledFrom.size}, expected 34"
        }
        require(this.meldKind.size == 4) { "meldKind size ${this.meldKind.size}" }
        require(this.meldValue.size == 4) { "meldValue size ${this.meldValue.size}" }
        require(this.meldClaimTile.size == 4) { "meldClaimTile size ${this.meldClaimTile.size}" }
        require(this.meldFrom.size == 4) { "meldFrom size ${this.meldFrom.size}" }
        // meldCount may be 0 through 4, matching the four slots of each meld array.
        require(this.meldCount in 0 until 5) { "meldCount ${this.meldCount}" }
    }
}
