package valtaren.zungjunggame.app

import valtaren.zungjunggame.audio.SoundCue

/**
 * The audio boundary the shell drives: play a [SoundCue], tick, and read whether anything is
 * still scheduled.
 */
internal interface SoundPlayer {
    /**
     * Plays every spec the cue maps to.
     */
    fun play(cue: SoundCue)

    fun tick()

    /**
     * True while any sound is still queued to play.
     */
    fun hasScheduled(): Boolean
}
