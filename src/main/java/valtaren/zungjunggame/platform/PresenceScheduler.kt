package valtaren.zungjunggame.platform

import com.badlogic.gdx.utils.Disposable

/**
 * Platform-abstracted scheduling for presence polling and heartbeats. Platforms install a real implementation via
 * [factory]; the default is [NoOpPresenceScheduler], which never runs scheduled tasks.
 */
interface PresenceScheduler {
    /** `true` iff the app is currently visible/foreground. */
    fun isAppVisible(): Boolean

    /**
     * Schedules [task] to run every [intervalMs]. The caller disposes the returned handle to stop.
     */
    fun schedulePeriodic(intervalMs: Long, task: () -> Unit): Disposable

    /**
     * Runs [task] once after [delayMs].
     */
    fun scheduleAfter(delayMs: Long, task: () -> Unit): Disposable

    /**
     * Registers [onVisible] to be called when the app comes to the foreground and [onHidden] when it backgrounds.
     * [onHidden] defaults to a no-op for callers that only care about the show edge.
     */
    fun hookVisibility(onVisible: () -> Unit, onHidden: () -> Unit = {}): Disposable

    /**
     * factory is read on every create call, so launchers must set it before the first create call.
     */
    companion object {
        /**
         * Provider hook for platform launchers. Defaults to [NoOpPresenceScheduler].
         */
        var factory: () -> PresenceScheduler = { NoOpPresenceScheduler }

        /**
         * The default returns the shared NoOpPresenceScheduler object, not a new instance.
         */
        fun create(): PresenceScheduler = factory()
    }
}
