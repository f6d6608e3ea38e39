/*
 * Seat, name and bot flag for a table player; publicProfile keeps only the name.
 */
package valtaren.zungjunggame.net

data class TablePlayerWire(
    val seat: Int,
    val name: String,
    val isBot: Boolean,
) {
    fun publicProfile(): PublicPlayerProfile = PublicPlayerProfile(name = name)
}
