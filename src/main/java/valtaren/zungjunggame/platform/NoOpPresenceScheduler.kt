package valtaren.zungjunggame.platform

import com.badlogic.gdx.utils.Disposable

/**
 * No-op fallback that always reports the app as visible but never runs a scheduled task. Every returned handle
 * is a no-op.
 */
object NoOpPresenceScheduler : PresenceScheduler {
    /**
     * Reporting visible keeps callers from treating the app as backgrounded when no platform
     * signal exists.
     */
    override fun isAppVisible(): Boolean = true

    /**
     * The handle is a fresh no-op each call; disposing it any number of times is harmless.
     */
    override fun schedulePeriodic(intervalMs: Long, task: () -> Unit): Disposable = Disposable { }

    override fun scheduleAfter(delayMs: Long, task: () -> Unit): Disposable = Disposable { }

    override fun hookVisibility(onVisible: () -> Unit, onHidden: () -> Unit): Disposable = Disposable { }
}
