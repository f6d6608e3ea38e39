package valtaren.zungjunggame.persist

import valtaren.zungjunggame.engine.GameConfig
import valtaren.zungjunggame.state.RecordReader
import valtaren.zungjunggame.state.RecordWriter
import valtaren.zungjunggame.state.Schema

/**
 * [GameConfig] as a text record: the rounds field (empty = no cap,
 * else a positive decimal integer) then the chicken boolean.
 */
object GameConfigSchema : Schema<GameConfig> {
    override val version: Int = 1

    override fun encode(value: GameConfig): ByteArray =
        RecordWriter().field(value.rounds?.toString().orEmpty()).boolean(value.allowChickenHands).build()

    override fun decode(bytes: ByteArray): GameConfig? = try {
        val reader = RecordReader(bytes)
        val rounds = reader.field()
        // Empty field maps to null, meaning no round cap; "8" maps to 8.
        val rawRounds = rounds.ifEmpty { null }?.toIntOrNull()
        // toIntOrNull: present-but-garbled → null, NOT silently no-cap.
        if (rounds.isNotEmpty() && rawRounds == null) {
            null
        } else {
            val chicken = reader.boolean()
            // Zero or negative rounds are rejected, so a stored cap is always positive.
            if (!reader.atEnd() || rawRounds != null && rawRounds <= 0) {
                null
            } else {
                GameConfig(rounds = rawRounds, allowChickenHands = chicken)
            }
        }
    } catch (_: IllegalArgumentException) {
        // Malformed blob → null.
        null
    }
}
