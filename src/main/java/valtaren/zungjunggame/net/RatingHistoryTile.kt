package valtaren.zungjunggame.net

/**
 * One tile of coverage as seen by the client: its [index], its
 * [startMs]/[endMs] bounds and its [status].
 */
data class RatingHistoryTile(
    val index: Long,
    val startMs: Long,
    val endMs: Long,
    val status: RatingTileStatus,
)
