package valtaren.zungjunggame.net

/**
 * One game table with its seat counts.
 *
 * @property allowChicken Whether this table plays 雞胡.
 */
data class PresenceTable(
    val id: String,
    val rounds: QueueRounds,
    val allowChicken: Boolean,
    val humans: Int,
    val bots: Int,
)
