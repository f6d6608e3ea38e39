/*
 * Turns a rating history response body into a RatingHistoryPage, and throws
 * IllegalArgumentException on anything it cannot accept. The body is parsed into a JsonValue tree,
 * and then each field is read through the private extension readers at the bottom. Those readers
 * treat an absent key as an error and a JSON null as Kotlin null, for the nullable fields. The
 * state and tile status strings map onto enums, and candles arrive as positional arrays. Nothing
 * is kept between calls.
 */
package valtaren.zungjunggame.net

import com.badlogic.gdx.utils.JsonReader
import com.badlogic.gdx.utils.JsonValue

/** Decodes one rating history page. Every field is required on the wire. */
internal object RatingHistoryJson {
    fun parsePage(body: String): RatingHistoryPage {
        // A body that parses to no root value is rejected.
        val root = JsonReader().parse(body)
            ?: throw IllegalArgumentException("empty rating history response")
        // State is decoded first, so an unknown state fails before any other field is read.
        val state = parseStatus(root.string("state"))
        return RatingHistoryPage(
            state = state,
            displayName = root.string("display_name"),
            epoch = root.decimal("epoch"),
            publishedSequence = root.decimal("published_sequence"),
            eventCount = root.longOrNull("event_count"),
            initialRating = root.doubleOrNull("initial_rating"),
            lastRating = root.doubleOrNull("last_rating"),
            firstEventAt = root.longOrNull("first_event_at"),
            lastEventAt = root.longOrNull("last_event_at"),
            resolution = parseResolution(
                root.get("resolution") ?: missing("resolution"),
            ),
            tiles = parseTiles(root.get("tiles") ?: missing("tiles")),
            carryRating = root.doubleOrNull("carry_rating"),
            candles = parseCandles(root.get("candles") ?: missing("candles")),
        )
    }

    private fun parseStatus(value: String): RatingHistoryStatus = when (value) {
        "pending" -> RatingHistoryStatus.Pending
        "empty" -> RatingHistoryStatus.Empty
        "ready" -> RatingHistoryStatus.Ready
        "not_ready" -> RatingHistoryStatus.NotReady
        else -> throw IllegalArgumentException("unknown rating history state '$value'")
    }

    private fun parseTileStatus(value: String): RatingTileStatus = when (value) {
        "unavailable" -> RatingTileStatus.Unavailable
        "before_history" -> RatingTileStatus.BeforeHistory
        "after_history" -> RatingTileStatus.AfterHistory
        "covered" -> RatingTileStatus.Covered
        else -> throw IllegalArgumentException("unknown rating tile status '$value'")
    }

    /**
     * Accepts levels 0 through 62, so level 62 passes and 63 throws. The bucket width is read as
     * given.
     */
    private fun parseResolution(value: JsonValue): RatingHistoryLevel? {
        if (value.isNull) return null
        val level = value.intField("level")
        require(level in 0..62) { "resolution level $level is off the ladder" }
        return RatingHistoryLevel(
            level = level,
            bucketMs = value.longField("bucket_ms"),
        )
    }

    private fun parseTiles(value: JsonValue): List<RatingHistoryTile> {
        if (value.isNull) return emptyList()
        // The array is walked through its child/next links, so tiles keep their wire order.
        val tiles = ArrayList<RatingHistoryTile>(value.size)
        var child = value.child
        while (child != null) {
            tiles.add(
                RatingHistoryTile(
                    index = child.longField("index"),
                    startMs = child.longField("start_ms"),
                    endMs = child.longField("end_ms"),
                    status = parseTileStatus(child.string("status")),
                )
            )
            child = child.next
        }
        return tiles
    }

    private fun parseCandles(value: JsonValue): List<RatingCandle> {
        if (value.isNull) return emptyList()
        val candles = ArrayList<RatingCandle>(value.size)
        var child = value.child
        while (child != null) {
            // Entries past the sixth are ignored. For example, [1000, 1500.0, 1520.0, 1490.0,
            // 1510.0, 3] gives start 1000, open 1500, high 1520, low 1490, close 1510 and count 3.
            require(child.size >= 6) { "candle needs six fields" }
            candles.add(
                RatingCandle(
                    startMs = child[0].asLong(),
                    open = child[1].asDouble(),
                    high = child[2].asDouble(),
                    low = child[3].asDouble(),
                    close = child[4].asDouble(),
                    count = child[5].asLong(),
                )
            )
            child = child.next
        }
        return candles
    }

    /**
     * An absent key and a JSON null give different error messages.
     */
    private fun JsonValue.string(name: String): String {
        val value = get(name) ?: throw IllegalArgumentException("missing $name")
        if (value.isNull) throw IllegalArgumentException("$name is null")
        return value.asString()
    }

    private fun missing(name: String): Nothing =
        throw IllegalArgumentException("missing $name")

    /**
     * Throws only when the key is absent. The value itself is converted by asInt.
     */
    private fun JsonValue.intField(name: String): Int {
        val value = get(name) ?: throw IllegalArgumentException("missing $name")
        return value.asInt()
    }

    private fun JsonValue.longField(name: String): Long {
        val value = get(name) ?: throw IllegalArgumentException("missing $name")
        return value.asLong()
    }

    /**
     * Here the key must still exist, but a JSON null maps to a null result. Callers can then tell
     * absent data from a malformed page.
     */
    private fun JsonValue.longOrNull(name: String): Long? {
        val value = get(name) ?: throw IllegalArgumentException("missing $name")
        return if (value.isNull) null else value.asLong()
    }

    private fun JsonValue.doubleOrNull(name: String): Double? {
        val value = get(name) ?: throw IllegalArgumentException("missing $name")
        return if (value.isNull) null else value.asDouble()
    }

    /**
     * Reads a revision sent as a string of digits. "42" gives 42 and "0042" also gives 42, while
     * "", "-1" and "4.2" fail the digit check.
     */
    private fun JsonValue.decimal(name: String): Long? {
        val value = get(name) ?: throw IllegalArgumentException("missing $name")
        if (value.isNull) return null
        val text = value.asString()
            ?: throw IllegalArgumentException("$name is not a string")
        require(text.isNotEmpty() && text.all { it in '0'..'9' }) {
            "$name is not a decimal revision: '$text'"
        }
        // The text is digits only, so a parse failure can only mean the value
        // leaves the signed 64-bit range.
        return requireNotNull(text.toLongOrNull()) {
            "$name is outside the signed 64-bit range: '$text'"
        }
    }
}
