/*
 * Groups a challenge's public id with a table id, seat number and ticket string.
 */
package valtaren.zungjunggame.net

data class ChallengeStart(
    val publicId: String,
    val tableId: String,
    val seat: Int,
    val ticket: String,
)
