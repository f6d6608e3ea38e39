/*
 * Converts presence data between Kotlin values and JSON. heartbeatRequestBody builds the outgoing
 * request text. parseSnapshot turns a response body into a PresenceSnapshot and hands the nested
 * "self" object to parseSelf, which uses parseQueue, parseTable and the enum parsers. Each
 * parse/wire pair maps an enum to a lowercase wire string. Parsers throw IllegalArgumentException
 * on unknown values or missing required fields, so a malformed response fails as a whole instead
 * of giving a partial snapshot. No state is kept between calls.
 */
package valtaren.zungjunggame.net

import com.badlogic.gdx.utils.JsonReader
import com.badlogic.gdx.utils.JsonValue

object PresenceJson {

    fun heartbeatRequestBody(
        activity: PresenceActivity,
        minOtherHumans: Int? = null,
        rounds: QueueRounds? = null,
        chicken: QueueChicken? = null,
    ): String {
        // Only a Waiting heartbeat carries queue preferences. Idle and Playing send just the
        // activity, and any preference arguments passed with them are ignored.
        if (activity != PresenceActivity.Waiting) {
            return """{"activity":${AuthJson.quote(wireActivity(activity))}}"""
        }
        // Unset preferences default to at least one other human and no preference on rounds or
        // chicken. For example, heartbeatRequestBody(Waiting) gives
        // {"activity":"waiting","min_other_humans":1,"rounds":"either","chicken":"either"}.
        val humans = minOtherHumans ?: 1
        val roundsWire = rounds ?: QueueRounds.Either
        val chickenWire = chicken ?: QueueChicken.Either
        // The count is written as a bare JSON number. The string values go through AuthJson.quote.
        return """{"activity":"waiting","min_other_humans":$humans,""" +
            """"rounds":${AuthJson.quote(wireRounds(roundsWire))},""" +
            """"chicken":${AuthJson.quote(wireChicken(chickenWire))}}"""
    }

    fun parseSnapshot(body: String): PresenceSnapshot {
        // A null parse result is reported as an empty response.
        val root = JsonReader().parse(body) ?: throw IllegalArgumentException("empty presence response")
        // The three counts are required. self, server_shutdown and needs_starting_level may be
        // absent, and a JSON null for self or server_shutdown is treated as absent.
        if (!root.has("online") || !root.has("playing") || !root.has("waiting")) {
            throw IllegalArgumentException("missing presence counts")
        }
        val selfVal = root.get("self")
        val self = if (selfVal != null && !selfVal.isNull) parseSelf(selfVal) else null
        val shutdownVal = root.get("server_shutdown")
        // When keys are missing, phase defaults to "warning" and remaining_ms to 0. message
        // becomes null when it is missing or JSON null.
        val serverShutdown = if (shutdownVal != null && !shutdownVal.isNull) {
            PresenceServerShutdown(
                phase = shutdownVal.getString("phase", "warning"),
                remainingMs = shutdownVal.getLong("remaining_ms", 0),
                message = if (shutdownVal.has("message") && !shutdownVal.get("message").isNull) {
                    shutdownVal.getString("message")
                } else {
                    null
                },
            )
        } else {
            null
        }
        return PresenceSnapshot(
            online = root.getInt("online"),
            playing = root.getInt("playing"),
            waiting = root.getInt("waiting"),
            self = self,
            needsStartingLevel = root.getBoolean("needs_starting_level", false),
            serverShutdown = serverShutdown,
        )
    }

    /**
     * Inverse of wireActivity. Any string outside the three known values throws.
     */
    fun parseActivity(raw: String): PresenceActivity = when (raw) {
        "idle" -> PresenceActivity.Idle
        "waiting" -> PresenceActivity.Waiting
        "playing" -> PresenceActivity.Playing
        else -> throw IllegalArgumentException("unknown activity $raw")
    }

    fun wireActivity(activity: PresenceActivity): String = when (activity) {
        PresenceActivity.Idle -> "idle"
        PresenceActivity.Waiting -> "waiting"
        PresenceActivity.Playing -> "playing"
    }

    fun parseRounds(raw: String): QueueRounds = when (raw) {
        "one" -> QueueRounds.One
        "two" -> QueueRounds.Two
        "either" -> QueueRounds.Either
        else -> throw IllegalArgumentException("unknown rounds $raw")
    }

    fun wireRounds(rounds: QueueRounds): String = when (rounds) {
        QueueRounds.One -> "one"
        QueueRounds.Two -> "two"
        QueueRounds.Either -> "either"
    }

    /**
     * Both "disallowed" and "not_allowed" are accepted, but wireChicken writes only "disallowed",
     * so a round trip normalizes the spelling.
     */
    fun parseChicken(raw: String): QueueChicken = when (raw) {
        "allowed" -> QueueChicken.Allowed
        "disallowed", "not_allowed" -> QueueChicken.Disallowed
        "either" -> QueueChicken.Either
        else -> throw IllegalArgumentException("unknown chicken $raw")
    }

    fun wireChicken(chicken: QueueChicken): String = when (chicken) {
        QueueChicken.Allowed -> "allowed"
        QueueChicken.Disallowed -> "disallowed"
        QueueChicken.Either -> "either"
    }

    private fun parseSelf(value: JsonValue): PresenceSelf {
        // user_id, display_name and activity are required. The nested queue, table, last_match and
        // matchmaking_cooldown objects are optional, and a JSON null counts as missing.
        val userId = value.getString("user_id") ?: throw IllegalArgumentException("missing self.user_id")
        val displayName = value.getString("display_name") ?: throw IllegalArgumentException("missing self.display_name")
        val activityRaw = value.getString("activity") ?: throw IllegalArgumentException("missing self.activity")
        return PresenceSelf(
            userId = userId,
            displayName = displayName,
            queue = value.get("queue")?.takeUnless { it.isNull }?.let { parseQueue(it) },
            table = value.get("table")?.takeUnless { it.isNull }?.let { parseTable(it) },
            lastMatch = value.get("last_match")?.takeUnless { it.isNull }
                ?.let { MatchHistoryJson.parseSummary(it) },
            matchmakingCooldown = value.get("matchmaking_cooldown")?.takeUnless { it.isNull }?.let {
                // A missing seconds_remaining becomes 0 and a missing reason becomes an empty
                // string, so a present cooldown object always yields non-null fields.
                MatchmakingCooldown(
                    secondsRemaining = it.getInt("seconds_remaining", 0),
                    reason = it.getString("reason", null) ?: "",
                )
            },
            activity = parseActivity(activityRaw),
        )
    }

    private fun parseQueue(value: JsonValue): PresenceQueue {
        val minOtherHumans = value.getInt("min_other_humans")
        val roundsRaw = value.getString("rounds") ?: throw IllegalArgumentException("missing queue.rounds")
        // rounds is required here, but chicken is optional and defaults to Either.
        val chicken = value.getString("chicken", null)?.let { parseChicken(it) } ?: QueueChicken.Either
        return PresenceQueue(
            minOtherHumans = minOtherHumans,
            rounds = parseRounds(roundsRaw),
            chicken = chicken,
        )
    }

    private fun parseTable(value: JsonValue): PresenceTable {
        val id = value.getString("id") ?: throw IllegalArgumentException("missing table.id")
        val roundsRaw = value.getString("rounds") ?: throw IllegalArgumentException("missing table.rounds")
        // A boolean allow_chicken takes precedence. Otherwise a string "chicken" counts as true
        // only when it is "allowed", so {"chicken":"either"} gives false. With neither key
        // present, chicken is not allowed.
        val allowChicken = when {
            value.has("allow_chicken") -> value.getBoolean("allow_chicken")
            value.has("chicken") -> value.getString("chicken") == "allowed"
            else -> false
        }
        // humans and bots are required integers.
        val humans = value.getInt("humans")
        val bots = value.getInt("bots")
        return PresenceTable(
            id = id,
            rounds = parseRounds(roundsRaw),
            allowChicken = allowChicken,
            humans = humans,
            bots = bots,
        )
    }
}
