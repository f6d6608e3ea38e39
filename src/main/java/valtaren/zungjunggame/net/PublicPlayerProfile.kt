package valtaren.zungjunggame.net

/**
 * What a table shows of another player.
 */
data class PublicPlayerProfile(
    val name: String,
)
