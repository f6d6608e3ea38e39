/*
 * Turns server JSON text into ServerMessageWire values and turns ClientMessageWire values into
 * JSON text, both by hand with no reflection or mapping layer. parseServerMessage parses the text
 * with libGDX's JsonReader and branches on the top-level "type" string. Each branch builds one
 * message variant and hands nested structures (seat snapshots, seat views, presentation events,
 * score rows, integer arrays, bidders, score components) to private helpers. Every array is walked
 * through the child/next sibling chain of JsonValue. The object keeps no state: each parse makes
 * its own reader, and serialization only appends to a fresh string.
 */
package valtaren.zungjunggame.net

import com.badlogic.gdx.utils.JsonReader
import com.badlogic.gdx.utils.JsonValue

/**
 * [com.badlogic.gdx.utils.JsonReader] を直接呼び、ワイヤ型を手で組み立てる JSON 変換。
 */
object WireJson {
    /**
     * サーバーから届いたテキストをワイヤ型へ写す。
     */
    fun parseServerMessage(jsonString: String): ServerMessageWire {
        // A new reader is created on every call, so concurrent callers share nothing and nothing
        // carries over between messages.
        val r = JsonReader()
        // A null root from the reader is reported as an empty message instead of failing later
        // with a null dereference.
        val root = r.parse(jsonString) ?: throw IllegalArgumentException("empty server message")
        // The elvis branch catches a "type" that is present but JSON null. Any string not matched
        // below reaches the else branch and throws, so callers must be ready for
        // IllegalArgumentException on unknown types.
        return when (val t = root.getString("type") ?: throw IllegalArgumentException("missing message type")) {
            "table_joined" -> ServerMessageWire.TableJoined(
                tableId = root.getString("table_id"),
                seat = root.getInt("seat"),
                rounds = root.getString("rounds"),
                allowChicken = root.getBoolean("allow_chicken"),
                players = run {
                    // An absent "players" key gives an empty list. Inside each element "seat" is
                    // required, while a missing name becomes "" and a missing is_bot becomes
                    // false.
                    val list = mutableListOf<TablePlayerWire>()
                    val playersVal = root.get("players")
                    if (playersVal != null) {
                        var elem = playersVal.child
                        while (elem != null) {
                            list.add(
                                TablePlayerWire(
                                    seat = elem.getInt("seat"),
                                    name = elem.getString("name", ""),
                                    isBot = elem.getBoolean("is_bot", false),
                                ),
                            )
                            // Advancing to the next sibling is what ends the loop: the last
                            // element's next is null.
                            elem = elem.next
                        }
                    }
                    // The run block's last expression is its value, so this list becomes the
                    // players argument.
                    list
                },
                gameId = root.getString("game_id", ""),
                scoreRows = parseScoreRows(root.get("score_rows")),
                running = root.getBoolean("running", false),
            )
            "seat_snapshot" -> {
                // Snapshot fields sit on the message root itself, not in a nested object, so the
                // whole root is passed to the helper.
                val snap = parseSeatSnapshot(root)
                ServerMessageWire.SeatSnapshotMsg(snap)
            }
            "decision_prompt" -> {
                // Each choice requires "kind", but "payload" falls back to 0. For example,
                // {"kind":"pass"} becomes ChoiceWire("pass", 0).
                val choices = mutableListOf<ChoiceWire>()
                val choicesVal = root.get("choices")
                if (choicesVal != null) {
                    var elem = choicesVal.child
                    while (elem != null) {
                        choices.add(
                            ChoiceWire(
                                kind = elem.getString("kind"),
                                payload = elem.getInt("payload", 0),
                            ),
                        )
                        // Moving to the sibling before the next pass prevents an endless loop over
                        // the same element.
                        elem = elem.next
                    }
                }
                // The three timing fields use has-and-not-null checks, so a key that is absent and
                // one set to JSON null both become Kotlin null rather than 0. The decision id and
                // decision type stay required.
                ServerMessageWire.DecisionPrompt(
                    decisionId = root.getLong("decision_id"),
                    decisionType = root.getString("decision_type"),
                    choices = choices,
                    deadlineMs = if (root.has("deadline_ms") && !root.get("deadline_ms").isNull) root.getLong("deadline_ms") else null,
                    slackMs = if (root.has("slack_ms") && !root.get("slack_ms").isNull) root.getLong("slack_ms") else null,
                    baseMs = if (root.has("base_ms") && !root.get("base_ms").isNull) root.getLong("base_ms") else null,
                )
            }

            "choice_acknowledged" -> ServerMessageWire.ChoiceAcknowledged(root.getString("request_id"))
            "choice_rejected" -> ServerMessageWire.ChoiceRejected(
                requestId = root.getString("request_id"),
                reason = root.getString("reason", ""),
            )
            "next_hand_prompt" -> ServerMessageWire.NextHandPrompt(
                handNumber = root.getInt("hand_number"),
                ready = root.getBoolean("ready", false),
                deadlineMs = if (root.has("deadline_ms") && !root.get("deadline_ms").isNull) root.getLong("deadline_ms") else null,
            )
            "hand_settlement" -> ServerMessageWire.HandSettlement(
                handNumber = root.getInt("hand_number"),
                handScore = root.getInt("hand_score"),
                winnerSeat = if (root.has("winner_seat") && !root.get("winner_seat").isNull) root.getInt("winner_seat") else null,
                deltas = parseIntList(root.get("deltas")),
                runningTotals = parseIntList(root.get("running_totals")),
                patterns = parseScoreComponents(root.get("patterns")),
            )
            "game_finished" -> ServerMessageWire.GameFinished(
                runningTotals = parseIntList(root.get("running_totals")),
                ratingUpdates = run {
                    // Every field of a rating update is read without a default, so one incomplete
                    // entry makes the whole message fail to parse.
                    val list = mutableListOf<PlayerRatingUpdateWire>()
                    val updatesVal = root.get("rating_updates")
                    if (updatesVal != null) {
                        var elem = updatesVal.child
                        while (elem != null) {
                            list.add(
                                PlayerRatingUpdateWire(
                                    seat = elem.getInt("seat"),
                                    userId = elem.getString("user_id"),
                                    oldRating = elem.getDouble("old_rating"),
                                    newRating = elem.getDouble("new_rating"),
                                    delta = elem.getDouble("delta"),
                                ),
                            )
                            // Moves to the next rating update in the array.
                            elem = elem.next
                        }
                    }
                    // Returned as the ratingUpdates argument; an absent "rating_updates" key
                    // leaves it empty.
                    list
                },
                startedAt = optionalString(root, "started_at"),
                finishedAt = optionalString(root, "finished_at"),
            )
            "table_aborted" -> ServerMessageWire.TableAborted(root.getString("reason", ""))
            "server_shutdown" -> ServerMessageWire.ServerShutdown(
                phase = root.getString("phase", "warning"),
                remainingMs = root.getLong("remaining_ms", 0),
                message = if (root.has("message") && !root.get("message").isNull) root.getString("message") else null,
            )
            "server_shutdown_withdrawn" -> ServerMessageWire.ServerShutdownWithdrawn
            "pong" -> ServerMessageWire.Pong
            "decision_time_left" -> ServerMessageWire.DecisionTimeLeft(
                decisionId = root.getLong("decision_id"),
                decisionType = root.getString("decision_type"),
                remainingMs = root.getLong("remaining_ms", 0),
            )
            "next_hand_time_left" -> ServerMessageWire.NextHandTimeLeft(
                remainingMs = root.getLong("remaining_ms", 0),
            )
            "challenge_score_breakdown" -> ServerMessageWire.ChallengeScoreBreakdown(
                publicId = root.getString("public_id", ""),
                totalScore = root.getInt("total_score", 0),
                ratingBefore = root.getDouble("rating_before", 0.0),
                ratingAfter = root.getDouble("rating_after", 0.0),
                ratingDelta = root.getDouble("rating_delta", 0.0),
                comparisons = run {
                    // Unlike rating updates, every comparison field has a fallback, so partial
                    // entries still parse. opponent_name is the one field that can become null
                    // rather than a default.
                    val list = mutableListOf<ChallengeComparisonWire>()
                    val comparisonsVal = root.get("comparisons")
                    if (comparisonsVal != null) {
                        var elem = comparisonsVal.child
                        while (elem != null) {
                            list.add(
                                ChallengeComparisonWire(
                                    opponentName = if (elem.has("opponent_name") && !elem.get("opponent_name").isNull) {
                                        // Read only after the guard above has confirmed the key
                                        // exists and is not JSON null.
                                        elem.getString("opponent_name")
                                    } else null,
                                    playerScore = elem.getInt("player_score", 0),
                                    opponentScore = elem.getInt("opponent_score", 0),
                                    opponentRating = elem.getDouble("opponent_rating", 0.0),
                                    s = elem.getDouble("s", 0.0),
                                    delta = elem.getDouble("delta", 0.0),
                                ),
                            )
                            // Moves to the next comparison in the array.
                            elem = elem.next
                        }
                    }
                    // Returned as the comparisons argument.
                    list
                },
            )
            else -> throw IllegalArgumentException("unknown server message type: $t")
        }
    }

    // --- helpers ---

    private fun parseSeatSnapshot(root: JsonValue): SeatSnapshotWire {
        // These five optional fields are null when absent or JSON null, so "no winner yet" differs
        // from seat 0.
        val lastDiscarder = if (root.has("last_discarder") && !root.get("last_discarder").isNull) root.getInt("last_discarder") else null
        val lastDiscarded = if (root.has("last_discarded") && !root.get("last_discarded").isNull) root.getInt("last_discarded") else null
        val winnerSeat = if (root.has("winner_seat") && !root.get("winner_seat").isNull) root.getInt("winner_seat") else null
        val winSource = if (root.has("win_source") && !root.get("win_source").isNull) root.getInt("win_source") else null
        // scoreDeltas is null when the key is missing, but an empty list when it is present as [].
        // Callers can tell "no deltas sent" apart from "deltas with no entries".
        val scoreDeltas = if (root.has("score_deltas") && !root.get("score_deltas").isNull) parseIntList(root.get("score_deltas")) else null

        // Seats are the one required array in a snapshot, so their absence throws. Missing events,
        // by contrast, give an empty list.
        val seatsVal = root.get("seats") ?: throw IllegalArgumentException("missing seats in snapshot")
        val seatsList = mutableListOf<SeatSnapshotViewWire>()
        var seatElem = seatsVal.child
        while (seatElem != null) {
            seatsList.add(parseSeatSnapshotView(seatElem))
            // Seat views keep the server's array order.
            seatElem = seatElem.next
        }

        // Events are optional: a missing "events" key leaves this list empty.
        val eventsList = mutableListOf<PresentationEventWire>()
        val eventsVal = root.get("events")
        if (eventsVal != null) {
            var eventElem = eventsVal.child
            while (eventElem != null) {
                // Event types this parser does not know come back null and are dropped, so a new
                // event kind from the server does not fail the whole snapshot.
                parsePresentationEvent(eventElem)?.let { eventsList.add(it) }
                eventElem = eventElem.next
            }
        }

        // hand_number, my_seat, east_seat, live_wall_size, current_player and decision_type are
        // read without defaults and must be present. The flags and hand_score fall back to false
        // or 0.
        return SeatSnapshotWire(
            handNumber = root.getInt("hand_number"),
            mySeat = root.getInt("my_seat"),
            eastSeat = root.getInt("east_seat"),
            liveWallSize = root.getInt("live_wall_size"),
            currentPlayer = root.getInt("current_player"),
            decisionType = root.getString("decision_type"),
            lastDiscarder = lastDiscarder,
            lastDiscarded = lastDiscarded,
            isPendingDiscard = root.getBoolean("is_pending_discard", false),
            isKongRobWindow = root.getBoolean("is_kong_rob_window", false),
            handScore = root.getInt("hand_score", 0),
            winnerSeat = winnerSeat,
            winSource = winSource,
            isTerminal = root.getBoolean("is_terminal", false),
            scoreDeltas = scoreDeltas,
            seats = seatsList,
            events = eventsList,
        )
    }

    /**
     * Returns null for an unmatched or missing type, because the fallback "" matches no branch.
     * The only caller skips null results.
     */
    private fun parsePresentationEvent(node: JsonValue): PresentationEventWire? {
        val type = node.getString("type", "")
        return when (type) {
            "draw" -> PresentationEventWire.Draw(
                seat = node.getInt("seat"),
                tile = if (node.has("tile") && !node.get("tile").isNull) node.getInt("tile") else null,
            )
            "discard" -> PresentationEventWire.Discard(
                seat = node.getInt("seat"),
                tile = node.getInt("tile"),
                slotIndex = if (node.has("slot_index") && !node.get("slot_index").isNull) node.getInt("slot_index") else null,
                isDrawn = node.getBoolean("is_drawn", false),
            )
            "claim" -> PresentationEventWire.Claim(
                seat = node.getInt("seat"),
                sourceSeat = node.getInt("source_seat"),
                kind = node.getString("kind", ""),
                tiles = parseIntList(node.get("tiles")),
                bidders = parseBidders(node.get("bidders")),
            )
            "reaction_hu" -> PresentationEventWire.ReactionHu(
                seat = node.getInt("seat"),
                sourceSeat = node.getInt("source_seat"),
                tiles = parseIntList(node.get("tiles")),
                bidders = parseBidders(node.get("bidders")),
            )
            "kong" -> PresentationEventWire.Kong(
                seat = node.getInt("seat"),
                kind = node.getString("kind", ""),
                tiles = parseIntList(node.get("tiles")),
            )
            "hand_end" -> PresentationEventWire.HandEnd(
                winnerSeat = if (node.has("winner_seat") && !node.get("winner_seat").isNull) node.getInt("winner_seat") else null,
                winSource = if (node.has("win_source") && !node.get("win_source").isNull) node.getInt("win_source") else null,
            )
            else -> null
        }
    }

    /**
     * Builds one seat's view. The seat number and concealed_count are required, while every other
     * field has a fallback or may be null.
     */
    private fun parseSeatSnapshotView(node: JsonValue): SeatSnapshotViewWire {
        // Null here, rather than an empty list, means the tiles were not sent, whether the key is
        // absent or JSON null. concealed_count is still read, so a count is present even without
        // the tiles.
        val concealedTilesOrNull = if (node.has("concealed_tiles") && !node.get("concealed_tiles").isNull)
            parseIntList(node.get("concealed_tiles")) else null

        val meldsList = mutableListOf<MeldWire>()
        val meldsVal = node.get("melds")
        if (meldsVal != null) {
            var meldElem = meldsVal.child
            while (meldElem != null) {
                // Each meld is a list of tiles. tile_type and open are required per tile, while
                // rotated defaults to false.
                val tilesList = mutableListOf<MeldTileWire>()
                val tilesVal = meldElem.get("tiles")
                if (tilesVal != null) {
                    var tileElem = tilesVal.child
                    while (tileElem != null) {
                        tilesList.add(
                            MeldTileWire(
                                tileType = tileElem.getInt("tile_type"),
                                open = tileElem.getBoolean("open"),
                                rotated = tileElem.getBoolean("rotated", false),
                            ),
                        )
                        tileElem = tileElem.next
                    }
                }
                // A meld with no "tiles" key is still added, with an empty tile list.
                meldsList.add(MeldWire(tilesList))
                meldElem = meldElem.next
            }
        }

        // The river defaults to an empty list, not null, so callers never need a null check for
        // it.
        val river = if (node.has("river") && !node.get("river").isNull) parseIntList(node.get("river")) else listOf()

        // drawn_tile falls back to -1 and has_drawn_tile to false, so a seat with no drawn tile
        // gets -1 together with a false flag.
        return SeatSnapshotViewWire(
            seat = node.getInt("seat"),
            name = if (node.has("name") && !node.get("name").isNull) node.getString("name") else "",
            isBot = if (node.has("is_bot") && !node.get("is_bot").isNull) node.getBoolean("is_bot") else false,
            concealedCount = node.getInt("concealed_count"),
            concealedTiles = concealedTilesOrNull,
            drawnTile = node.getInt("drawn_tile", -1),
            hasDrawnTile = node.getBoolean("has_drawn_tile", false),
            melds = meldsList,
            river = river,
            seatWindTile = node.getInt("seat_wind_tile", 0),
        )
    }

    /**
     * Visible within the module, not only this object. A missing or JSON null value gives an empty
     * list, and each row's winner and discarder seats become null when absent.
     */
    internal fun parseScoreRows(value: JsonValue?): List<HandScoreRowWire> {
        if (value == null || value.isNull) return emptyList()
        val list = mutableListOf<HandScoreRowWire>()
        var elem = value.child
        while (elem != null) {
            list.add(
                HandScoreRowWire(
                    handNumber = elem.getInt("hand_number", 0),
                    handValue = elem.getInt("hand_value", 0),
                    winnerSeat = if (elem.has("winner_seat") && !elem.get("winner_seat").isNull) elem.getInt("winner_seat") else null,
                    discarderSeat = if (elem.has("discarder_seat") && !elem.get("discarder_seat").isNull) elem.getInt("discarder_seat") else null,
                    deltas = parseIntList(elem.get("deltas")),
                    runningTotals = parseIntList(elem.get("running_totals")),
                    patterns = parseScoreComponents(elem.get("patterns")),
                ),
            )
            // Moves to the next score row.
            elem = elem.next
        }
        return list
    }

    /**
     * Each array element is converted with asInt. For example, [3,-1,0] becomes listOf(3, -1, 0),
     * while a missing key or JSON null becomes an empty list.
     */
    private fun parseIntList(value: JsonValue?): List<Int> {
        if (value == null || value.isNull) return emptyList()
        val list = mutableListOf<Int>()
        var elem = value.child
        while (elem != null) {
            list.add(elem.asInt())
            elem = elem.next
        }
        return list
    }

    /**
     * Each bidder needs "seat", while "kind" defaults to "". For example, [{"seat":2}] becomes one
     * ClaimBidderWire(2, "").
     */
    private fun parseBidders(value: JsonValue?): List<ClaimBidderWire> {
        if (value == null || value.isNull) return emptyList()
        val list = mutableListOf<ClaimBidderWire>()
        var elem = value.child
        while (elem != null) {
            list.add(ClaimBidderWire(elem.getInt("seat"), elem.getString("kind", "")))
            elem = elem.next
        }
        return list
    }

    /**
     * A key that is absent and a key set to JSON null both give null. Any other value is converted
     * with asString.
     */
    private fun optionalString(root: JsonValue, name: String): String? {
        val value = root.get(name) ?: return null
        return if (value.isNull) null else value.asString()
    }

    /**
     * Each component's id defaults to "" and its points to 0, and format_args goes through
     * parseIntList, so a missing array is empty.
     */
    private fun parseScoreComponents(value: JsonValue?): List<ScoreComponentWire> {
        if (value == null || value.isNull) return emptyList()
        val list = mutableListOf<ScoreComponentWire>()
        var elem = value.child
        while (elem != null) {
            list.add(
                ScoreComponentWire(
                    id = elem.getString("id", ""),
                    points = elem.getInt("points", 0),
                    formatArgs = parseIntList(elem.get("format_args")),
                ),
            )
            elem = elem.next
        }
        return list
    }

    // ── クライアントメッセージのシリアライズ ─────────────

    fun serializeClientMessage(msg: ClientMessageWire): String = when (msg) {
        is ClientMessageWire.SubmitChoice -> buildString {
            // Every field appends its own trailing comma, and choice comes last and closes both
            // the inner and outer braces. For example, with no slot or drawn flag, the output is
            // {"type":"submit_choice","table_id":"t","hand_id":1,"decision_id":2,"request_id":"r","choice":{"kind":"k","payload":0}}.
            append("{\"type\":\"submit_choice\",")
            // String values go through AuthJson.quote. Numbers and booleans are appended bare, as
            // JSON literals.
            append("\"table_id\":").append(AuthJson.quote(msg.tableId)).append(',')
            append("\"hand_id\":").append(msg.handId).append(',')
            append("\"decision_id\":").append(msg.decisionId).append(',')
            append("\"request_id\":").append(AuthJson.quote(msg.requestId)).append(',')
            // A null slotIndex or isDrawn leaves the key out entirely, rather than writing a JSON
            // null. The commas stay balanced because each optional part carries its own comma.
            if (msg.slotIndex != null) append("\"slot_index\":").append(msg.slotIndex).append(',')
            if (msg.isDrawn != null) append("\"is_drawn\":").append(msg.isDrawn).append(',')
            append("\"choice\":{\"kind\":").append(AuthJson.quote(msg.choice.kind)).append(',')
            append("\"payload\":").append(msg.choice.payload).append("}}")
        }
        is ClientMessageWire.ReadyForNextHand -> buildString {
            // Carries only the type and the table id.
            append("{\"type\":\"ready_for_next_hand\",")
            append("\"table_id\":").append(AuthJson.quote(msg.tableId)).append("}")
        }
        is ClientMessageWire.LeaveGame -> buildString {
            // Same shape as the ready message, with a different type.
            append("{\"type\":\"leave_game\",")
            append("\"table_id\":").append(AuthJson.quote(msg.tableId)).append("}")
        }
        is ClientMessageWire.SetAway -> buildString {
            // The Boolean is appended as the bare literal true or false, and no table id is sent.
            append("{\"type\":\"set_away\",")
            append("\"away\":").append(msg.away).append("}")
        }
        // Ping has no fields, so a constant string stands in for the builder.
        ClientMessageWire.Ping -> "{\"type\":\"ping\"}"
    }
}
