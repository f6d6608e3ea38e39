/*
 * Turns a SessionSnapshot into a big-endian byte stream and back, and returns null for any input
 * it cannot parse. encode writes a header of magic and version, then the session fields, the score
 * rows and the game state. decode reads the same fields in the same order, so each write helper
 * has a read twin that must stay in step with it. Every array and list is prefixed with its
 * length; on read, fixed arrays must match their expected size and variable lists are capped, so
 * corrupt counts fail through require instead of allocating large buffers.
 */
package valtaren.zungjunggame.persist

import valtaren.zungjunggame.engine.Choice
import valtaren.zungjunggame.engine.ChoiceKind
import valtaren.zungjunggame.engine.DecisionType
import valtaren.zungjunggame.engine.GameState
import valtaren.zungjunggame.engine.GameStateLayout
import valtaren.zungjunggame.engine.HandScoreComponent
import valtaren.zungjunggame.engine.HandScoreRow
import valtaren.zungjunggame.engine.PlayerLayout
import valtaren.zungjunggame.engine.PlayerState
import valtaren.zungjunggame.state.Schema
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException

/**
 * Versioned round storage for [SessionSnapshot], built on [Schema].
 *
 * Bump version when the wire format changes; snapshots with another version decode to null.
 */
object SessionSnapshotSchema : Schema<SessionSnapshot> {
    private const val MAGIC = 0x5A4A5331 // "ZJS1"

    /**
     * encode writes this value and decode compares against it, so bumping it makes every earlier
     * blob decode to null.
     */
    override val version: Int = 7

    override fun encode(value: SessionSnapshot): ByteArray {
        val out = ByteArrayOutputStream(4096)
        DataOutputStream(out).use { d ->
            d.writeInt(MAGIC)
            d.writeInt(version)
            d.writeInt(value.nextEastSeat)
            d.writeBoolean(value.currentHandRecorded)
            d.writeLong(value.dealSeed)
            // A null round count is stored as -1, and decode maps any negative value back to null.
            d.writeInt(value.rounds ?: -1)
            // The chicken-hand flag sits in the session header rather than in writeGameState, so
            // readGameState alone always yields false for it and decode has to restore it
            // separately.
            d.writeBoolean(value.game.allowChickenHands)
            writeScoreRows(d, value.scoreRows)
            writeGameState(d, value.game)
        }
        return out.toByteArray()
    }

    override fun decode(bytes: ByteArray): SessionSnapshot? {
        // An empty array is rejected up front, before any read could throw.
        if (bytes.isEmpty()) return null
        return try {
            DataInputStream(ByteArrayInputStream(bytes)).use { d ->
                if (d.readInt() != MAGIC) return null
                if (d.readInt() != version) return null
                val nextEastSeat = d.readInt()
                val currentHandRecorded = d.readBoolean()
                val dealSeed = d.readLong()
                val roundsRaw = d.readInt()
                val rounds = roundsRaw.takeIf { it >= 0 }
                val allowChickenHands = d.readBoolean()
                val scoreRows = readScoreRows(d)
                val game = readGameState(d)
                // readGameStateLayout hard-codes false for this flag, so this assignment must come
                // after readGameState or the saved value is lost.
                game.allowChickenHands = allowChickenHands
                SessionSnapshot(
                    scoreRows = scoreRows,
                    game = game,
                    nextEastSeat = nextEastSeat,
                    currentHandRecorded = currentHandRecorded,
                    dealSeed = dealSeed,
                    rounds = rounds,
                )
            }
        } catch (_: EOFException) {
            // Truncated input ends here. Bad counts, sizes or enum ordinals raise
            // IllegalArgumentException from require and also end as null, so decode never throws
            // for malformed bytes.
            null
        } catch (_: IOException) {
            null
        } catch (_: IllegalArgumentException) {
            null
        } catch (_: IllegalStateException) {
            null
        }
    }

    /**
     * Each row is written as hand number, value, winner and discarder, then deltas, running totals
     * and patterns. decode requires exactly four entries in each of the two arrays.
     */
    private fun writeScoreRows(d: DataOutputStream, rows: List<HandScoreRow>) {
        d.writeInt(rows.size)
        for (row in rows) {
            d.writeInt(row.handNumber)
            d.writeInt(row.handValue)
            d.writeInt(row.winnerSeat)
            d.writeInt(row.discarderSeat)
            writeIntArray(d, row.deltas)
            writeIntArray(d, row.runningTotals)
            writePatterns(d, row.patterns)
        }
    }

    private fun readScoreRows(d: DataInputStream): List<HandScoreRow> {
        val n = d.readInt()
        // The count is checked before buildList preallocates, so a garbage count cannot request a
        // huge list.
        require(n in 0..10000) { "score row count $n" }
        return buildList(n) {
            repeat(n) {
                // Kotlin evaluates named arguments in the order they are written here, so the
                // reads consume the stream in the same order writeScoreRows produced it.
                add(
                    HandScoreRow(
                        handNumber = d.readInt(),
                        handValue = d.readInt(),
                        winnerSeat = d.readInt(),
                        discarderSeat = d.readInt(),
                        deltas = readIntArray(d, 4),
                        runningTotals = readIntArray(d, 4),
                        patterns = readPatterns(d),
                    ),
                )
            }
        }
    }

    private fun writePatterns(d: DataOutputStream, patterns: List<HandScoreComponent>) {
        d.writeInt(patterns.size)
        for (c in patterns) {
            // writeUTF stores modified UTF-8 behind a two-byte length, so an id longer than 65535
            // encoded bytes makes encode throw.
            d.writeUTF(c.id)
            d.writeInt(c.points)
            d.writeInt(c.formatArgs.size)
            for (arg in c.formatArgs) {
                // Only Int arguments keep their value; any other argument is stored as 0. For
                // example, args (3, "x") are written as 3, 0 and decode back as the Ints 3 and 0.
                val v = when (arg) {
                    is Int -> arg
                    else -> 0
                }
                d.writeInt(v)
            }
        }
    }

    private fun readPatterns(d: DataInputStream): List<HandScoreComponent> {
        val n = d.readInt()
        require(n in 0..1000) { "pattern count $n" }
        return buildList(n) {
            repeat(n) {
                val id = d.readUTF()
                val points = d.readInt()
                val argN = d.readInt()
                require(argN in 0..1000) { "pattern arg count $argN" }
                val args = buildList(argN) {
                    repeat(argN) { add(d.readInt()) }
                }
                add(HandScoreComponent(id = id, points = points, formatArgs = args))
            }
        }
    }

    /**
     * Writes the seat-indexed data as four interleaved blocks (player, unknown counts, revision,
     * discards), then the turn scalars, four pending reactions, 34 concealed-kong flags and the
     * closing flags. readGameStateLayout reads these in exactly this order.
     */
    internal fun writeGameState(d: DataOutputStream, g: GameState) {
        writeIntArray(d, g.wall)
        d.writeInt(g.liveWallSize)
        for (p in 0 until 4) {
            writePlayer(d, g.players[p])
            writeIntArray(d, g.unknownTileCountsByPlayer[p])
            d.writeInt(g.handRevisions[p])
            writeIntList(d, g.discards[p])
        }
        d.writeInt(g.lastDiscarder)
        d.writeInt(g.lastDiscarded)
        d.writeInt(g.lastDrawnTile)
        d.writeInt(g.lastDrawnPlayer)
        d.writeInt(g.eastSeat)
        d.writeInt(g.currentPlayer)
        // Enum ordinals are stored, so reordering or inserting DecisionType entries changes how
        // existing blobs decode unless version is bumped.
        d.writeInt(g.decisionType.ordinal)
        d.writeInt(g.handScore)
        for (p in 0 until 4) {
            writeChoice(d, g.pendingReactions[p])
            d.writeBoolean(g.hasPendingReaction[p])
        }
        d.writeInt(g.pendingReactionCount)
        for (t in 0 until 34) {
            d.writeBoolean(g.declinedConcealedKong[t])
        }
        d.writeBoolean(g.lastDrawWasKongSupplement)
        d.writeBoolean(g.kongRobWindow)
        d.writeInt(g.seabedPlayer)
        d.writeBoolean(g.handEnded)
    }

    internal fun readGameState(d: DataInputStream): GameState {
        val layout = readGameStateLayout(d)
        // Builds a default GameState and then hydrates it from the parsed layout.
        return GameState().also { it.hydrateFrom(layout) }
    }

    private fun readGameStateLayout(d: DataInputStream): GameStateLayout {
        // The wall buffer is fixed at 136 entries, and readIntArrayInto rejects any other stored
        // length.
        val wall = IntArray(136)
        readIntArrayInto(d, wall)
        val liveWallSize = d.readInt()
        // Slots start null and are assigned by the loop below; the non-null assertion when
        // building layouts relies on all four being filled.
        val players = arrayOfNulls<PlayerLayout>(4)
        val unknown = Array(4) { IntArray(34) }
        val handRevisions = IntArray(4)
        val discards = Array(4) { emptyList<Int>() }
        // Per seat: player layout, unknown tile counts, hand revision, discards.
        for (p in 0 until 4) {
            players[p] = readPlayerLayout(d)
            readIntArrayInto(d, unknown[p])
            handRevisions[p] = d.readInt()
            discards[p] = readIntList(d)
        }
        val lastDiscarder = d.readInt()
        val lastDiscarded = d.readInt()
        val lastDrawnTile = d.readInt()
        val lastDrawnPlayer = d.readInt()
        val eastSeat = d.readInt()
        val currentPlayer = d.readInt()
        val decisionType = decisionTypeFromOrdinal(d.readInt())
        val handScore = d.readInt()
        // Placeholder values are overwritten by the loop, which reads each seat's choice and flag
        // in the same interleaved order writeGameState used.
        val pendingReactions = Array(4) { Choice.pass() }
        val hasPendingReaction = BooleanArray(4)
        for (p in 0 until 4) {
            pendingReactions[p] = readChoice(d)
            hasPendingReaction[p] = d.readBoolean()
        }
        val pendingReactionCount = d.readInt()
        val declinedConcealedKong = BooleanArray(34)
        for (t in 0 until 34) {
            declinedConcealedKong[t] = d.readBoolean()
        }
        val lastDrawWasKongSupplement = d.readBoolean()
        val kongRobWindow = d.readBoolean()
        val seabedPlayer = d.readInt()
        val handEnded = d.readBoolean()
        val layouts = Array(4) { players[it]!! }
        return GameStateLayout(
            wall = wall,
            liveWallSize = liveWallSize,
            players = layouts,
            unknownTileCountsByPlayer = unknown,
            handRevisions = handRevisions,
            discards = discards,
            lastDiscarder = lastDiscarder,
            lastDiscarded = lastDiscarded,
            lastDrawnTile = lastDrawnTile,
            lastDrawnPlayer = lastDrawnPlayer,
            eastSeat = eastSeat,
            currentPlayer = currentPlayer,
            decisionType = decisionType,
            handScore = handScore,
            allowChickenHands = false,
            pendingReactions = pendingReactions,
            hasPendingReaction = hasPendingReaction,
            pendingReactionCount = pendingReactionCount,
            declinedConcealedKong = declinedConcealedKong,
            lastDrawWasKongSupplement = lastDrawWasKongSupplement,
            kongRobWindow = kongRobWindow,
            seabedPlayer = seabedPlayer,
            handEnded = handEnded,
        )
    }

    /**
     * On read these arrays must have lengths 34, 21, 34 and 34, and each meld array must have 4
     * entries; meldCount is written between them and is not range-checked on read.
     */
    private fun writePlayer(d: DataOutputStream, ps: PlayerState) {
        writeIntArray(d, ps.concealed)
        writeIntArray(d, ps.openChows)
        writeIntArray(d, ps.pungsKongs)
        writeIntArray(d, ps.pungKongCalledFrom)
        d.writeInt(ps.meldCount)
        writeIntArray(d, ps.meldKind)
        writeIntArray(d, ps.meldValue)
        writeIntArray(d, ps.meldClaimTile)
        writeIntArray(d, ps.meldFrom)
    }

    private fun readPlayerLayout(d: DataInputStream): PlayerLayout {
        val concealed = IntArray(34)
        val openChows = IntArray(21)
        val pungsKongs = IntArray(34)
        val pungKongCalledFrom = IntArray(34)
        readIntArrayInto(d, concealed)
        readIntArrayInto(d, openChows)
        readIntArrayInto(d, pungsKongs)
        readIntArrayInto(d, pungKongCalledFrom)
        val meldCount = d.readInt()
        val meldKind = IntArray(4)
        val meldValue = IntArray(4)
        val meldClaimTile = IntArray(4)
        val meldFrom = IntArray(4)
        readIntArrayInto(d, meldKind)
        readIntArrayInto(d, meldValue)
        readIntArrayInto(d, meldClaimTile)
        readIntArrayInto(d, meldFrom)
        return PlayerLayout(
            concealed = concealed,
            openChows = openChows,
            pungsKongs = pungsKongs,
            pungKongCalledFrom = pungKongCalledFrom,
            meldCount = meldCount,
            meldKind = meldKind,
            meldValue = meldValue,
            meldClaimTile = meldClaimTile,
            meldFrom = meldFrom,
        )
    }

    private fun writeChoice(d: DataOutputStream, c: Choice) {
        // As with DecisionType, the ordinal ties stored data to the order of ChoiceKind's entries.
        d.writeInt(c.kind.ordinal)
        d.writeInt(c.payload)
    }

    /**
     * The kind is validated before the payload is read, so an unknown kind makes decode return
     * null.
     */
    private fun readChoice(d: DataInputStream): Choice {
        val kind = choiceKindFromOrdinal(d.readInt())
        val payload = d.readInt()
        return Choice(kind, payload)
    }

    /**
     * An ordinal outside the enum's entries raises IllegalArgumentException, which decode turns
     * into null.
     */
    private fun decisionTypeFromOrdinal(ordinal: Int): DecisionType {
        val values = DecisionType.entries
        require(ordinal in values.indices) { "decisionType $ordinal" }
        return values[ordinal]
    }

    private fun choiceKindFromOrdinal(ordinal: Int): ChoiceKind {
        val values = ChoiceKind.entries
        require(ordinal in values.indices) { "choiceKind $ordinal" }
        return values[ordinal]
    }

    /**
     * Format is the size followed by each value; for example, [3, 5] becomes the ints 2, 3, 5,
     * which is 12 bytes.
     */
    private fun writeIntArray(d: DataOutputStream, arr: IntArray) {
        d.writeInt(arr.size)
        for (v in arr) d.writeInt(v)
    }

    /**
     * Allocates a new array, but only if the stored size equals expectedSize; any other size is
     * rejected before elements are read.
     */
    private fun readIntArray(d: DataInputStream, expectedSize: Int): IntArray {
        val n = d.readInt()
        require(n == expectedSize) { "int array size $n expected $expectedSize" }
        return IntArray(n) { d.readInt() }
    }

    /**
     * Fills a caller-owned buffer whose length sets the required stored size, so dest's length is
     * the schema for that field.
     */
    private fun readIntArrayInto(d: DataInputStream, dest: IntArray) {
        val n = d.readInt()
        require(n == dest.size) { "int array size $n expected ${dest.size}" }
        for (i in dest.indices) dest[i] = d.readInt()
    }

    private fun writeIntList(d: DataOutputStream, list: List<Int>) {
        d.writeInt(list.size)
        for (v in list) d.writeInt(v)
    }

    private fun readIntList(d: DataInputStream): List<Int> {
        val n = d.readInt()
        // The cap of 136 matches the wall size, so a discard list longer than the whole wall is
        // treated as corrupt.
        require(n in 0..136) { "int list size $n" }
        return buildList(n) { repeat(n) { add(d.readInt()) } }
    }
}
