/*
 * Serializes a tutorial session snapshot to a compact big-endian byte stream and parses it back.
 * decode returns null instead of throwing when the bytes are empty, carry the wrong header or
 * version, or fail a bound check. encode and decode walk the same fields in the same order, and
 * each nested value (focus, highlight, quiz state, wall deals) has a write/read pair that must
 * stay mirrored. Nullable values are prefixed with a presence boolean. The embedded game state is
 * delegated to SessionSnapshotSchema's writer and reader in the middle of the stream, and sets and
 * maps are written in sorted key order so their iteration order does not change the output.
 */
package valtaren.zungjunggame.persist

import valtaren.zungjunggame.render.table.BoardHighlight
import valtaren.zungjunggame.render.table.HighlightGroup
import valtaren.zungjunggame.render.table.HighlightWhere
import valtaren.zungjunggame.render.tiles.TileFocusGlow
import valtaren.zungjunggame.render.wallbuild.WallBuildDeal
import valtaren.zungjunggame.state.Schema
import valtaren.zungjunggame.tutorial.QuizAnswer
import valtaren.zungjunggame.tutorial.QuizInteractionState
import valtaren.zungjunggame.tutorial.TutorialDiagram
import valtaren.zungjunggame.tutorial.TutorialDirector
import valtaren.zungjunggame.tutorial.TutorialFocus

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException

/** 튜토리얼 진행 중 [TutorialSessionSnapshot] 전용 바이너리 코덱. */
object TutorialSessionSnapshotSchema : Schema<TutorialSessionSnapshot> {
	/**
	 * decode rejects any stream whose version int differs, so changing the field layout below
	 * means raising this number, after which older saves decode to null.
	 */
	override val version: Int = 14

	/**
	 * Written first and checked first; a mismatch makes decode return null before anything else is
	 * read.
	 */
	private const val MAGIC = 0x5A4A5431 // ZJT1

	override fun encode(value: TutorialSessionSnapshot): ByteArray {
		val out = ByteArrayOutputStream(4096)
		// `use` closes the DataOutputStream, flushing it into `out` before toByteArray runs below.
		DataOutputStream(out).use { d ->
			d.writeInt(MAGIC)
			d.writeInt(version)
			writeUtf(d, value.lessonId)
			d.writeInt(value.stepIndex)
			// Enums are stored by ordinal, so reordering or inserting TutorialDirector.Status or
			// TutorialDiagram entries changes what stored numbers mean.
			d.writeInt(value.status.ordinal)
			d.writeBoolean(value.awaitingCoach)
			d.writeBoolean(value.awaitingQuiz)
			d.writeBoolean(value.quizFeedbackFail)
			writeNullableUtf(d, value.lastCoachKey)
			writeFocus(d, value.lastFocus)
			d.writeInt(value.lastDiagram.ordinal)
			writeNullableUtf(d, value.failureMessage)
			writeNullableUtf(d, value.pendingLinkPageId)
			// The game-state block sits between the pending link page and the quiz tiles; its
			// length is whatever SessionSnapshotSchema writes, so the reader must consume it
			// through the matching readGameState.
			SessionSnapshotSchema.writeGameState(d, value.game)
			writeIntArray(d, value.quizHandTiles)
			d.writeBoolean(value.quizAwaitingAdvance)
			writeQuizInteraction(d, value.quizInteraction)
			writeWallBuildDeals(d, value.wallBuildDeals)
		}
		return out.toByteArray()
	}

	/**
	 * Every read here mirrors a write in encode, in the same order.
	 */
	override fun decode(bytes: ByteArray): TutorialSessionSnapshot? {
		if (bytes.isEmpty()) return null
		return try {
			DataInputStream(ByteArrayInputStream(bytes)).use { d ->
				if (d.readInt() != MAGIC) return null
				if (d.readInt() != version) return null
				val lessonId = readUtf(d)
				if (lessonId.isBlank()) return null
				val stepIndex = d.readInt()
				// An ordinal outside the enum's range yields null from getOrNull, so the whole
				// snapshot is rejected.
				val status = statusFromOrdinal(d.readInt()) ?: return null
				val awaitingCoach = d.readBoolean()
				val awaitingQuiz = d.readBoolean()
				val quizFeedbackFail = d.readBoolean()
				val lastCoachKey = readNullableUtf(d)
				val lastFocus = readFocus(d)
				val lastDiagram = diagramFromOrdinal(d.readInt()) ?: return null
				val failureMessage = readNullableUtf(d)
				val pendingLinkPageId = readNullableUtf(d)
				val game = SessionSnapshotSchema.readGameState(d)
				val quizHandTiles = readIntArray(d)
				val quizAwaitingAdvance = d.readBoolean()
				val quizInteraction = readQuizInteraction(d)
				val wallBuildDeals = readWallBuildDeals(d)
				TutorialSessionSnapshot(
					lessonId = lessonId,
					stepIndex = stepIndex,
					status = status,
					awaitingCoach = awaitingCoach,
					awaitingQuiz = awaitingQuiz,
					quizFeedbackFail = quizFeedbackFail,
					lastCoachKey = lastCoachKey,
					lastFocus = lastFocus,
					lastDiagram = lastDiagram,
					failureMessage = failureMessage,
					pendingLinkPageId = pendingLinkPageId,
					game = game,
					quizHandTiles = quizHandTiles,
					quizAwaitingAdvance = quizAwaitingAdvance,
					quizInteraction = quizInteraction,
					wallBuildDeals = wallBuildDeals,
				)
			}
		} catch (_: IOException) {
			// Truncated input surfaces here as EOFException, which is an IOException.
			null
		} catch (_: IllegalArgumentException) {
			// Bound checks from require and the explicit ordinal throws in readHighlight land
			// here.
			null
		} catch (_: IllegalStateException) {
			null
		}
	}

	/**
	 * At most 32 deals; a larger map makes encode throw rather than produce data decode would
	 * refuse. Keys are sorted so the bytes do not depend on the map's iteration order.
	 */
	fun writeWallBuildDeals(d: DataOutputStream, deals: Map<String, WallBuildDeal>) {
		require(deals.size <= 32) { "too many wall deals ${deals.size}" }
		d.writeInt(deals.size)
		for (lessonId in deals.keys.sorted()) {
			writeUtf(d, lessonId)
			writeWallBuildDeal(d, deals.getValue(lessonId))
		}
	}

	fun readWallBuildDeals(d: DataInputStream): Map<String, WallBuildDeal> {
		val n = d.readInt()
		require(n in 0..32) { "wall deals size $n" }
		if (n == 0) return emptyMap()
		val out = LinkedHashMap<String, WallBuildDeal>(n)
		repeat(n) {
			val lessonId = readUtf(d)
			require(lessonId.isNotBlank()) { "blank wall-deal lesson id" }
			// Every entry written by writeWallBuildDeals carries a present flag, so a null here
			// means the data is corrupt and the decode fails.
			out[lessonId] = requireNotNull(readWallBuildDeal(d)) { "null wall deal for $lessonId" }
		}
		return out
	}

	/**
	 * Layout is a presence flag, two face bytes, then exactly 136 two-byte slots, so a present
	 * deal takes 1 + 2 + 272 = 275 bytes.
	 */
	fun writeWallBuildDeal(d: DataOutputStream, deal: WallBuildDeal?) {
		if (deal == null) {
			d.writeBoolean(false)
			return
		}
		d.writeBoolean(true)
		// writeByte keeps only the low 8 bits, and the reader returns them as 0..255.
		d.writeByte(deal.faceA)
		d.writeByte(deal.faceB)
		require(deal.slotToTile.size == 136) { "wall deal size" }
		for (v in deal.slotToTile) d.writeShort(v)
	}

	fun readWallBuildDeal(d: DataInputStream): WallBuildDeal? {
		if (!d.readBoolean()) return null
		val faceA = d.readUnsignedByte()
		val faceB = d.readUnsignedByte()
		// Slots are read as unsigned shorts, giving 0..65535 per entry.
		val map = IntArray(136) { d.readUnsignedShort() }
		return WallBuildDeal(faceA = faceA, faceB = faceB, slotToTile = map)
	}

	/**
	 * Writes a flag, then the answer, the selected bin id and four booleans; readQuizInteraction
	 * reads them in the same order.
	 */
	fun writeQuizInteraction(d: DataOutputStream, state: QuizInteractionState?) {
		if (state == null) {
			d.writeBoolean(false)
			return
		}
		d.writeBoolean(true)
		writeQuizAnswer(d, state.answer)
		writeNullableUtf(d, state.selectedForBinId)
		d.writeBoolean(state.failVisible)
		d.writeBoolean(state.answerRevealed)
		d.writeBoolean(state.showAnswerConsumed)
		d.writeBoolean(state.passed)
	}

	fun readQuizInteraction(d: DataInputStream): QuizInteractionState? {
		if (!d.readBoolean()) return null
		val answer = readQuizAnswer(d)
		val selectedForBinId = readNullableUtf(d)
		val failVisible = d.readBoolean()
		val answerRevealed = d.readBoolean()
		val showAnswerConsumed = d.readBoolean()
		val passed = d.readBoolean()
		return QuizInteractionState(
			answer = answer,
			selectedForBinId = selectedForBinId,
			failVisible = failVisible,
			answerRevealed = answerRevealed,
			showAnswerConsumed = showAnswerConsumed,
			passed = passed,
		)
	}

	private fun writeQuizAnswer(d: DataOutputStream, answer: QuizAnswer) {
		writeStringSet(d, answer.selectedIds)
		writeStringMap(d, answer.binByOptionId)
	}

	private fun readQuizAnswer(d: DataInputStream): QuizAnswer =
		QuizAnswer(
			selectedIds = readStringSet(d),
			binByOptionId = readStringMap(d),
		)

	private fun writeStringSet(d: DataOutputStream, values: Set<String>) {
		// The cap of 256 matches the range readStringSet accepts; sorting fixes the output order.
		require(values.size <= 256) { "string set too long ${values.size}" }
		d.writeInt(values.size)
		for (v in values.sorted()) writeUtf(d, v)
	}

	private fun readStringSet(d: DataInputStream): Set<String> {
		val n = d.readInt()
		require(n in 0..256) { "string set size $n" }
		if (n == 0) return emptySet()
		val out = LinkedHashSet<String>(n)
		repeat(n) {
			val s = readUtf(d)
			// A blank entry fails the decode, so the whole snapshot becomes null.
			require(s.isNotBlank()) { "blank set entry" }
			out.add(s)
		}
		return out
	}

	private fun writeStringMap(d: DataOutputStream, map: Map<String, String>) {
		require(map.size <= 256) { "string map too long ${map.size}" }
		d.writeInt(map.size)
		for (k in map.keys.sorted()) {
			writeUtf(d, k)
			writeUtf(d, map.getValue(k))
		}
	}

	private fun readStringMap(d: DataInputStream): Map<String, String> {
		val n = d.readInt()
		require(n in 0..256) { "string map size $n" }
		if (n == 0) return emptyMap()
		val out = LinkedHashMap<String, String>(n)
		repeat(n) {
			val k = readUtf(d)
			val v = readUtf(d)
			// Both key and value must be non-blank, or the decode fails.
			require(k.isNotBlank() && v.isNotBlank()) { "blank map entry" }
			out[k] = v
		}
		return out
	}

	/**
	 * A null array is encoded as length -1; readIntArray treats any negative length as null.
	 */
	private fun writeIntArray(d: DataOutputStream, values: IntArray?) {
		if (values == null) {
			d.writeInt(-1)
			return
		}
		require(values.size <= 256) { "int array too long ${values.size}" }
		d.writeInt(values.size)
		for (v in values) d.writeInt(v)
	}

	private fun readIntArray(d: DataInputStream): IntArray? {
		val n = d.readInt()
		if (n < 0) return null
		require(n <= 256) { "int array too long $n" }
		return IntArray(n) { d.readInt() }
	}

	private fun statusFromOrdinal(ordinal: Int): TutorialDirector.Status? =
		TutorialDirector.Status.entries.getOrNull(ordinal)

	private fun diagramFromOrdinal(ordinal: Int): TutorialDiagram? =
		TutorialDiagram.entries.getOrNull(ordinal)

	/**
	 * The prefix is an unsigned 16-bit byte count, not a character count: a 300-byte UTF-8 string
	 * writes 0x012C then its bytes, and anything over 65535 bytes throws.
	 */
	private fun writeUtf(d: DataOutputStream, value: String) {
		val bytes = value.toByteArray(Charsets.UTF_8)
		require(bytes.size <= 0xFFFF) { "utf too long ${bytes.size}" }
		d.writeShort(bytes.size)
		d.write(bytes)
	}

	/**
	 * readFully throws EOFException if fewer than n bytes remain.
	 */
	private fun readUtf(d: DataInputStream): String {
		val n = d.readUnsignedShort()
		val bytes = ByteArray(n)
		d.readFully(bytes)
		return String(bytes, Charsets.UTF_8)
	}

	private fun writeNullableUtf(d: DataOutputStream, value: String?) {
		if (value == null) {
			d.writeBoolean(false)
		} else {
			d.writeBoolean(true)
			writeUtf(d, value)
		}
	}

	private fun readNullableUtf(d: DataInputStream): String? {
		if (!d.readBoolean()) return null
		return readUtf(d)
	}

	/**
	 * Writes a flag, the target id, an optional callout key, then the highlight with its own
	 * presence flag.
	 */
	private fun writeFocus(d: DataOutputStream, focus: TutorialFocus?) {
		if (focus == null) {
			d.writeBoolean(false)
			return
		}
		d.writeBoolean(true)
		writeUtf(d, focus.targetId)
		writeNullableUtf(d, focus.calloutKey)
		writeHighlight(d, focus.highlight)
	}

	private fun readFocus(d: DataInputStream): TutorialFocus? {
		if (!d.readBoolean()) return null
		val targetId = readUtf(d)
		require(targetId.isNotBlank()) { "blank focus target" }
		val calloutKey = readNullableUtf(d)
		val highlight = readHighlight(d)
		return TutorialFocus(targetId = targetId, calloutKey = calloutKey, highlight = highlight)
	}

	/**
	 * Each group is written as a glow ordinal, a where ordinal, a type count, then one byte per
	 * type; up to 16 groups and 34 types per group.
	 */
	private fun writeHighlight(d: DataOutputStream, highlight: BoardHighlight?) {
		if (highlight == null) {
			d.writeBoolean(false)
			return
		}
		d.writeBoolean(true)
		require(highlight.groups.size <= 16) { "highlight groups ${highlight.groups.size}" }
		d.writeByte(highlight.groups.size)
		for (group in highlight.groups) {
			d.writeByte(group.glow.ordinal)
			d.writeByte(group.where.ordinal)
			require(group.types.size <= 34) { "highlight types ${group.types.size}" }
			d.writeByte(group.types.size)
			for (t in group.types) d.writeByte(t)
		}
	}

	private fun readHighlight(d: DataInputStream): BoardHighlight? {
		if (!d.readBoolean()) return null
		val n = d.readUnsignedByte()
		require(n in 0..16) { "highlight groups $n" }
		// A present but empty highlight decodes to BoardHighlight.none rather than a new empty
		// instance.
		if (n == 0) return BoardHighlight.none
		val groups = ArrayList<HighlightGroup>(n)
		repeat(n) {
			val glowOrd = d.readUnsignedByte()
			val glow = TileFocusGlow.entries.getOrNull(glowOrd)
				?: throw IllegalArgumentException("glow ordinal $glowOrd")
			val whereOrd = d.readUnsignedByte()
			val where = HighlightWhere.entries.getOrNull(whereOrd)
				?: throw IllegalArgumentException("where ordinal $whereOrd")
			val typeCount = d.readUnsignedByte()
			require(typeCount in 0..34) { "highlight types $typeCount" }
			val types = ArrayList<Int>(typeCount)
			repeat(typeCount) {
				val t = d.readUnsignedByte()
				// Tile types must lie in 0..33, 34 values, matching the per-group count cap of 34.
				require(t in 0..33) { "tile type $t" }
				types.add(t)
			}
			groups.add(HighlightGroup(types = types, glow = glow, where = where))
		}
		return BoardHighlight(groups)
	}
}
