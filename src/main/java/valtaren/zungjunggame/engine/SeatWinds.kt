/*
 * Converts seats to wind tiles relative to the east seat, and wind tiles to display names.
 */
package valtaren.zungjunggame.engine

object SeatWinds {
    fun tileForPlayer(playerIndex: Int, eastSeat: Int = 0): Int {
        if (playerIndex !in 0..3) return -1
        // This normalizes even a negative eastSeat into 0..3. For example, with eastSeat 2 and
        // player 1, (1 - 2 + 4) % 4 = 3, so the result is EAST + 3 = NORTH.
        val east = ((eastSeat % 4) + 4) % 4
        return Tiles.EAST + (((playerIndex - east) + 4) % 4)
    }

    fun name(windTile: Int): String {
        return when (windTile) {
            Tiles.EAST -> "East"
            Tiles.SOUTH -> "South"
            Tiles.WEST -> "West"
            Tiles.NORTH -> "North"
            else -> "?"
        }
    }
}
