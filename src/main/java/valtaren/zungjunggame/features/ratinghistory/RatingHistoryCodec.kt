package valtaren.zungjunggame.features.ratinghistory

import valtaren.zungjunggame.state.RecordReader
import valtaren.zungjunggame.state.RecordWriter
import valtaren.zungjunggame.ui.RouteStateCodec
import valtaren.zungjunggame.ui.stack.RatingHistoryTarget

/**
 * `ratingHistory`'s route-state codec, hand-rolled over [RecordReader]/[RecordWriter].
 *
 * Layout (v2):
 * `[version][targetKind][historyId]*[window]*[level]*`
 *   - version - [RecordWriter.int_]; [decode] branches the rest of the
 *     reader off its value (see v1 below).
 *   - targetKind - field: `self` | `player`
 *   - historyId - present for `player`, omitted for `self`
 *   - window - field: `none` | `range`, when `range`:
 *     a finite start and a finite end after it
 *   - level - field: `none` | `level`, when `level`: the ladder rung,
 *     from 0 until 55
 *
 * Version 1 has no level field and may carry a trailing `Boolean`;
 * [RecordReader.boolean_] reads and discards that slot. Any other version
 * decodes to `null`.
 */
object RatingHistoryCodec : RouteStateCodec<RatingHistoryState> {

    /**
     * Identifies this codec's blobs; changing it would orphan state already stored under the old
     * name.
     */
    override val type: String = "ratingHistory"

    /**
     * Written first by encode; decode rejects any version it does not branch on, so bumping this
     * needs a new decode branch.
     */
    const val VERSION = 2

    /**
     * The older layout, still accepted by [decode]. No longer emitted by
     * [encode].
     */
    private const val LEGACY_VERSION = 1

    private const val SELF = "self"

    private const val PLAYER = "player"
    private const val RANGE = "range"
    /**
     * Shares the text "none" with NO_LEVEL; this works only because window and level tags are read
     * in fixed positions.
     */
    private const val NO_WINDOW = "none"
    private const val LEVEL = "level"
    private const val NO_LEVEL = "none"

    override fun encode(value: RatingHistoryState): String {
        // Version must come first because decode picks the whole layout from it before reading
        // anything else.
        val writer = RecordWriter().int(VERSION)
        when (val target = value.target) {
            RatingHistoryTarget.Self -> writer.field(SELF)
            is RatingHistoryTarget.Player -> writer.field(PLAYER).field(target.historyId)
        }
        val window = value.window
        // Only a start and end written here pass decode's range check; equal or reversed values
        // read back as null.
        if (window == null) writer.field(NO_WINDOW) else writer.field(RANGE)
            .field(window.fromEpochMs.toString()).field(window.toEpochMs.toString())
        val level = value.level
        // Only a level from 0 until 55 round-trips; any other value encodes but decodes to null.
        if (level == null) writer.field(NO_LEVEL) else writer.field(LEVEL).int(level)
        return String(writer.build(), Charsets.UTF_8)
    }

    /**
     * Reads a blob written by the matching [encode]. Malformed data (a blank
     * history id, an inverted or non-finite range, an unknown tag, an unknown
     * version, or trailing fields after the optional ones) decodes to `null`
     * rather than throwing.
     */
    override fun decode(text: String): RatingHistoryState? {
        return try {
            val reader = RecordReader(text.toByteArray(Charsets.UTF_8))
            val decoded = when (reader.int()) {
                VERSION -> {
                    val target = targetOf(reader)
                    val window = windowOf(reader)
                    val level = levelOf(reader)
                    // Rejecting trailing fields keeps a v2 blob with extra data from being read as
                    // valid.
                    if (!reader.atEnd()) malformed("trailing fields")
                    RatingHistoryState(target, window, level)
                }
                LEGACY_VERSION -> {
                    val target = targetOf(reader)
                    val window = windowOf(reader)
                    // A v1-only field, read to advance past it; its value is
                    // never used.
                    if (!reader.atEnd()) reader.boolean()
                    if (!reader.atEnd()) malformed("trailing fields")
                    // Legacy blobs carry no level, so the state is built without one.
                    RatingHistoryState(target, window)
                }
                else -> null
            }
            // An unknown version gives null here without throwing.
            decoded
        } catch (e: IllegalArgumentException) {
            // Malformed input decodes to null.
            null
        }
    }

    private fun targetOf(reader: RecordReader): RatingHistoryTarget = when (val kind = reader.field()) {
        SELF -> RatingHistoryTarget.Self
        // Player ids must be non-blank, since encode always writes one after the "player" tag.
        PLAYER -> RatingHistoryTarget.Player(reader.field().ifBlank { malformed("blank history id") })
        else -> malformed("unknown target kind '$kind'")
    }

    private fun windowOf(reader: RecordReader): RatingHistoryWindow? = when (val kind = reader.field()) {
        NO_WINDOW -> null
        RANGE -> {
            val from = reader.field().toDoubleOrNull() ?: malformed("window start is not a number")
            val to = reader.field().toDoubleOrNull() ?: malformed("window end is not a number")
            // Rejects NaN, infinities and empty or reversed ranges, e.g. from 10 to 10 fails.
            if (!from.isFinite() || !to.isFinite() || to <= from) malformed("inverted or non-finite window")
            RatingHistoryWindow(from, to)
        }
        else -> malformed("unknown window kind '$kind'")
    }

    private fun levelOf(reader: RecordReader): Int? = when (val kind = reader.field()) {
        NO_LEVEL -> null
        LEVEL -> {
            val level = reader.field().toIntOrNull() ?: malformed("rung is not a number")
            if (level !in 0 until 55) malformed("rung $level is off the ladder")
            level
        }
        else -> malformed("unknown rung kind '$kind'")
    }

    /**
     * Decode catches only IllegalArgumentException, so every malformed case must throw this type.
     */
    private fun malformed(message: String): Nothing = throw IllegalArgumentException(message)
}
