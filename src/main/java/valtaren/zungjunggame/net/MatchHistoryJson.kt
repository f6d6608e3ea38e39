package valtaren.zungjunggame.net

import com.badlogic.gdx.utils.JsonReader
import com.badlogic.gdx.utils.JsonValue

/**
 * Parses the match history list body with libGDX [JsonReader]. Strict by
 * design: a shape drift is a loud failure, not a row with a silently
 * invented field.
 */
object MatchHistoryJson {

    fun parseList(body: String): MatchList {
        // Libgdx may return null for blank input; this turns it into the same exception type as
        // the other shape failures.
        val root = JsonReader().parse(body) ?: throw IllegalArgumentException("empty matches response")
        val matchesVal = root.get("matches") ?: throw IllegalArgumentException("missing matches")
        val rows = ArrayList<MatchSummary>()
        // An explicit null matches list reads as an empty page; a missing key has already thrown.
        if (!matchesVal.isNull) {
            var child = matchesVal.child
            while (child != null) {
                // One malformed row fails the whole page instead of being skipped.
                rows.add(parseSummary(child))
                child = child.next
            }
        }
        return MatchList(
            matches = rows,
            total = intField(root, "total"),
            limit = intField(root, "limit"),
            offset = intField(root, "offset"),
        )
    }

    /** Unknown statuses read as finished — a row is never worth dropping over vocabulary. */
    fun parseStatus(raw: String): MatchStatus =
        when (raw) {
            "aborted" -> MatchStatus.Aborted
            "finished" -> MatchStatus.Finished
            "left" -> MatchStatus.Left
            else -> MatchStatus.Finished
        }

    internal fun parseSummary(v: JsonValue): MatchSummary {
        val id = v.getString("id") ?: throw IllegalArgumentException("missing match.id")
        val endedAt = v.getString("ended_at") ?: throw IllegalArgumentException("missing match.ended_at")
        val rounds = v.getString("rounds") ?: throw IllegalArgumentException("missing match.rounds")
        // has() is checked first because getBoolean on a missing key would not yield a usable
        // default.
        if (!v.has("allow_chicken")) throw IllegalArgumentException("missing match.allow_chicken")
        // A missing status defaults to finished, matching the unknown-status fallback in
        // parseStatus.
        val statusRaw = v.getString("status", "finished")
        return MatchSummary(
            id = id,
            endedAt = endedAt,
            rounds = rounds,
            allowChicken = v.getBoolean("allow_chicken"),
            status = parseStatus(statusRaw!!),
            placement = intField(v, "placement"),
            finalScore = intField(v, "final_score"),
            oldRating = optionalDouble(v, "old_rating"),
            newRating = optionalDouble(v, "new_rating"),
            delta = optionalDouble(v, "delta"),
        )
    }

    /** Required scalar: absent is a shape drift. */
    private fun intField(v: JsonValue, name: String): Int {
        val field = v.get(name) ?: throw IllegalArgumentException("missing $name")
        // asInt converts rather than checks type, so a numeric value in another form is still
        // accepted.
        return field.asInt()
    }

    /** Optional scalar: absent or an explicit `null` reads as null. */
    private fun optionalDouble(v: JsonValue, name: String): Double? {
        val field = v.get(name) ?: return null
        return if (field.isNull) null else field.asDouble()
    }
}
