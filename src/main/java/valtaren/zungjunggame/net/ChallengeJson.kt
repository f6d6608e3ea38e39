package valtaren.zungjunggame.net

import com.badlogic.gdx.utils.JsonReader
import com.badlogic.gdx.utils.JsonValue

/**
 * Encodes the shadow ranked start body and decodes the challenge responses with libGDX
 * [JsonReader].
 *
 * Wire shapes: start answers `{"public_id", "table_id", "seat", "ticket"}`; the list is
 * `{"challenges": [{"public_id", "status", "created_at", "players", "rating_delta", "rounds",
 * "allow_chicken", "scores": [{"name", "score", "is_bot", "is_you"}]}], "next_cursor",
 * "has_more"}`; the hands document is `{"attempts": [{"seq", "is_bot", "is_you", "name",
 * "rating", "score", "hands": [score row]}]}`, score rows as in [WireJson.parseScoreRows].
 */
object ChallengeJson {

    /**
     * The rounds value is quoted as a JSON string and allowChicken is written as a bare true or
     * false literal.
     */
    fun startRequestBody(rounds: ChallengeRounds, allowChicken: Boolean): String =
        """{"rounds":${AuthJson.quote(rounds.wire)},"allow_chicken":$allowChicken}"""

    fun parseStart(body: String): ChallengeStart {
        // An empty body parses to a null root, which is reported as an error instead of an empty
        // result.
        val root = JsonReader().parse(body) ?: throw IllegalArgumentException("empty challenge response")
        // getInt without a default throws on a missing seat, the same way the required strings do.
        return ChallengeStart(
            publicId = requiredString(root, "public_id"),
            tableId = requiredString(root, "table_id"),
            seat = root.getInt("seat"),
            ticket = requiredString(root, "ticket"),
        )
    }

    /** A missing "challenges" key throws; an explicit null reads as an empty page. */
    fun parseList(body: String): ChallengeList {
        val root = JsonReader().parse(body) ?: throw IllegalArgumentException("empty challenges response")
        val challengesVal = root.get("challenges") ?: throw IllegalArgumentException("missing challenges")
        val entries = mutableListOf<ChallengeEntry>()
        // An explicit null gives an empty page; otherwise the loop walks the array's linked
        // children in order.
        var elem = if (challengesVal.isNull) null else challengesVal.child
        while (elem != null) {
            entries.add(parseEntry(elem))
            elem = elem.next
        }
        // A body without has_more reads as false, which ends paging.
        return ChallengeList(
            challenges = entries,
            nextCursor = optionalString(root, "next_cursor"),
            hasMore = root.getBoolean("has_more", false),
        )
    }

    /** A missing "attempts" key throws; an attempt without "hands" keeps null hands. */
    fun parseHands(body: String): ChallengeHands {
        val root = JsonReader().parse(body) ?: throw IllegalArgumentException("empty hands response")
        val attemptsVal = root.get("attempts") ?: throw IllegalArgumentException("missing attempts")
        val attempts = mutableListOf<AttemptHands>()
        var elem = if (attemptsVal.isNull) null else attemptsVal.child
        while (elem != null) {
            // Absent or null hands stay null, which is not the same as an empty list of rows.
            val hands = elem.get("hands")
            attempts.add(
                AttemptHands(
                    seq = elem.getInt("seq"),
                    isBot = elem.getBoolean("is_bot", false),
                    isYou = elem.getBoolean("is_you", false),
                    name = optionalString(elem, "name"),
                    rating = elem.get("rating")?.takeUnless { it.isNull }?.asDouble(),
                    score = elem.getInt("score", 0),
                    hands = if (hands == null || hands.isNull) null else WireJson.parseScoreRows(hands),
                ),
            )
            elem = elem.next
        }
        return ChallengeHands(attempts)
    }

    /** Unknown statuses read as started, so the row shows but does not open. */
    fun parseStatus(raw: String): ChallengeStatus = when (raw) {
        "finished" -> ChallengeStatus.Finished
        "abandoned" -> ChallengeStatus.Abandoned
        "voided" -> ChallengeStatus.Voided
        else -> ChallengeStatus.Started
    }

    /** The rating delta and scores may be absent before the run is finished. */
    private fun parseEntry(value: JsonValue): ChallengeEntry {
        val scores = mutableListOf<ChallengeScoreRow>()
        // Missing or null scores give an empty list; rows are kept in wire order.
        var row = value.get("scores")?.takeUnless { it.isNull }?.child
        while (row != null) {
            scores.add(
                ChallengeScoreRow(
                    name = optionalString(row, "name"),
                    score = row.getInt("score", 0),
                    isBot = row.getBoolean("is_bot", false),
                    isYou = row.getBoolean("is_you", false),
                ),
            )
            row = row.next
        }
        // Checked up front so a missing flag fails with a message naming the field. This flag has
        // no default, unlike is_bot and is_you.
        if (!value.has("allow_chicken")) throw IllegalArgumentException("missing challenge.allow_chicken")
        return ChallengeEntry(
            publicId = requiredString(value, "public_id"),
            status = parseStatus(requiredString(value, "status")),
            createdAt = requiredString(value, "created_at"),
            players = value.getInt("players"),
            ratingDelta = value.getDouble("rating_delta", 0.0),
            rounds = requiredString(value, "rounds"),
            allowChicken = value.getBoolean("allow_chicken"),
            scores = scores,
        )
    }

    /**
     * An empty string passes; only an absent key or an explicit null throws.
     */
    private fun requiredString(value: JsonValue, name: String): String =
        optionalString(value, name) ?: throw IllegalArgumentException("missing $name")

    /**
     * An absent key and an explicit JSON null both read as null.
     */
    private fun optionalString(value: JsonValue, name: String): String? {
        val field = value.get(name) ?: return null
        return if (field.isNull) null else field.asString()
    }
}
