/*
 * Stores tutorial progress as two counted ID lists, completed then started, each sorted so equal
 * sets give equal bytes. Decode reads them back in that same order. It returns null when bytes are
 * left over or the reader throws IllegalArgumentException.
 */
package valtaren.zungjunggame.tutorial

import valtaren.zungjunggame.state.Migration
import valtaren.zungjunggame.state.RecordReader
import valtaren.zungjunggame.state.RecordWriter
import valtaren.zungjunggame.state.Schema

object TutorialProgressSchema : Schema<TutorialProgressState> {
    override val version: Int = 1

    // 첫 버전: 기본 마이그레이션을 그대로 쓴다.
    override val migrations: List<Migration>
        get() = super.migrations

    override fun encode(value: TutorialProgressState): ByteArray =
        RecordWriter()
            .int(value.completed.size)
            .also { w -> value.completed.sorted().forEach { w.field(it) } }
            .int(value.started.size)
            .also { w -> value.started.sorted().forEach { w.field(it) } }
            .build()

    override fun decode(bytes: ByteArray): TutorialProgressState? = try {
        val reader = RecordReader(bytes)
        val completed = reader.readIds()
        val started = reader.readIds()
        // Leftover bytes mean the record does not have this two-list shape, so it is rejected
        // rather than partly read.
        if (!reader.atEnd()) null else TutorialProgressState(completed, started)
    } catch (e: IllegalArgumentException) {
        null
    }

    private fun RecordReader.readIds(): Set<String> {
        val count = count(MAX_IDS)
        // LinkedHashSet keeps the read order, which is the sorted order that encode writes.
        // Duplicate IDs collapse, so the set can be smaller than count.
        return LinkedHashSet<String>(count).apply {
            repeat(count) { add(field()) }
        }
    }
}

private const val MAX_IDS = 512
