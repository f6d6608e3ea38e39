/*
 * Keeps a cache of clips keyed by sample id, filled at construction through the same lookup that
 * playback uses, so each id is loaded or marked missing at most once. play turns a cue into
 * catalog specs, starting undelayed ones at once and queueing the rest with an absolute deadline.
 * tick must be called repeatedly to start queued entries once their deadline passes, and dispose
 * empties the queue and releases every loaded clip.
 */
package valtaren.zungjunggame.app

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.audio.Sound
import com.badlogic.gdx.files.FileHandle
import com.badlogic.gdx.utils.Disposable
import valtaren.zungjunggame.audio.SoundCatalog
import valtaren.zungjunggame.audio.SoundCue
import valtaren.zungjunggame.audio.SoundSpec
import valtaren.zungjunggame.input.TouchDiagnostics
import valtaren.zungjunggame.persist.UiPreferences
import valtaren.zungjunggame.state.StateSlot

/**
 * Loads each [SoundCatalog] clip once into memory ([com.badlogic.gdx.audio.Sound]) and plays
 * scheduled variations immediately or after [SoundSpec.delayMs]. [tick] starts due delayed plays.
 *
 * Missing assets log once and are skipped — zero clips breaks nothing.
 */
class AppSoundPlayer(
    private val preferences: StateSlot<UiPreferences>,
) : SoundPlayer, Disposable {

    /**
     * A delayed play, with its deadline fixed against System.nanoTime and its volume captured when
     * play ran.
     */
    private class Scheduled(
        val dueAtNanos: Long,
        val spec: SoundSpec,
        val volume: Float,
    )

    private val loaded = mutableMapOf<String, Sound>()
    /**
     * Ids with no catalog path, no file, or a failed load; sound returns null for them without
     * retrying or logging again.
     */
    private val missing = mutableSetOf<String>()
    /**
     * Ids whose play returned a negative id; the clip is still tried on every later start.
     */
    private val dropped = mutableSetOf<String>()
    private val scheduled = mutableListOf<Scheduled>()

    init {
        /**
         * Preloads every catalog clip, so a missing file is logged here rather than at the first
         * play.
         */
        SoundCatalog.files.keys.forEach(::sound)
    }

    override fun play(cue: SoundCue) {
        val prefs = preferences.requireValue()
        // Preferences are read on each call, so a change applies to the next cue; when muted,
        // nothing is started or queued.
        if (!prefs.soundsEnabled || prefs.soundVolume <= 0) return
        // The volume setting is in tenths: 7 gives 0.7f.
        val volume = prefs.soundVolume.toFloat() / 10f
        for (spec in SoundCatalog.specsFor(cue)) {
            if (spec.delayMs <= 0) {
                start(spec, volume)
            } else {
                // A delay of 120 ms becomes a deadline 120,000,000 ns after now.
                scheduled += Scheduled(
                    dueAtNanos = System.nanoTime() + spec.delayMs * NANOS_PER_MILLI,
                    spec = spec,
                    volume = volume,
                )
            }
        }
    }

    override fun tick() {
        if (scheduled.isEmpty()) return
        val now = System.nanoTime()
        val due = ArrayList<Scheduled>(scheduled.size)
        // Due entries are removed through the iterator, which avoids a
        // ConcurrentModificationException, and each is removed before it plays, so it starts only
        // once.
        val it = scheduled.iterator()
        while (it.hasNext()) {
            val entry = it.next()
            if (entry.dueAtNanos <= now) {
                due += entry
                it.remove()
            }
        }
        for (entry in due) start(entry.spec, entry.volume)
    }

    override fun hasScheduled(): Boolean = scheduled.isNotEmpty()

    private fun start(spec: SoundSpec, volume: Float) {
        // Null for a missing or failed clip, so the spec is skipped.
        val clip = sound(spec.sampleId) ?: return
        // Gain times volume is clamped to 0..1: gain 0.8 at volume 0.7 plays at 0.56, and gain 1.5
        // at volume 1.0 plays at 1.0.
        val playedId = clip.play(
            (spec.gain * volume).coerceIn(0f, 1f),
            spec.pitch,
            spec.pan,
        )
        // `Sound.play` returns a negative id when the clip could not be played; log each sample once.
        if (playedId < 0L && dropped.add(spec.sampleId)) {
            TouchDiagnostics.log("sound not ready: ${spec.sampleId}")
        }
    }

    private fun sound(sampleId: String): Sound? {
        // The lookup order is the cached clip first, then the known-missing id, then a load from
        // the catalog path.
        loaded[sampleId]?.let { return it }
        if (sampleId in missing) return null
        val path = SoundCatalog.files[sampleId]
        if (path == null) {
            missing += sampleId
            return null
        }
        return try {
            val handle: FileHandle = Gdx.files.internal(path)
            if (!handle.exists()) {
                missing += sampleId
                TouchDiagnostics.log("sound missing: $path")
                null
            } else {
                // Only successful loads are cached; each failure branch adds the id to missing
                // instead.
                Gdx.audio.newSound(handle).also { loaded[sampleId] = it }
            }
        } catch (e: Exception) {
            missing += sampleId
            TouchDiagnostics.log("sound load failed: $path ${e.message}")
            null
        }
    }

    override fun dispose() {
        // The queue is cleared first, so a later tick starts nothing.
        scheduled.clear()
        loaded.values.forEach { it.dispose() }
        loaded.clear()
    }
}

private const val NANOS_PER_MILLI = 1_000_000L
