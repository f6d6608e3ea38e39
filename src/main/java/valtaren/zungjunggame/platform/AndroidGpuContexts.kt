package valtaren.zungjunggame.platform

import com.badlogic.gdx.utils.Disposable

/**
 * [GpuContextPolicy] that keeps a set of recovery subscribers and replays them
 * when the GL surface has been recreated.
 *
 * The subscriber set is lock-guarded and iterated from a snapshot, so a callback
 * that unsubscribes during the replay cannot throw
 * [ConcurrentModificationException] mid-dispatch. Each subscriber is isolated, so
 * one that throws does not skip the others.
 */
class AndroidGpuContexts : GpuContextPolicy {

    override val contextsAreDurable = true

    /**
     * Plain list guarded by its own monitor; every read and write goes through
     * synchronized(listeners), including the count getter.
     */
    private val listeners = mutableListOf<() -> Unit>()

    /** Replay recovery for every live subscriber. */
    fun onSurfaceRecreated() {
        // Snapshot: a subscriber may unsubscribe itself while it is being run.
        // Iterating the live set would throw ConcurrentModificationException.
        val snapshot = synchronized(listeners) { listeners.toList() }
        for (recover in snapshot) {
            // Isolate per subscriber: one throw must not skip the next.
            try {
                recover()
            } catch (t: Throwable) {
                // Only the message is printed, so a failure here never reaches the caller of
                // onSurfaceRecreated.
                System.err.println("AndroidGpuContexts: subscriber failed: ${t.message}")
            }
        }
    }

    /**
     * The same lambda subscribed twice is stored twice; each returned handle removes one matching
     * entry.
     */
    override fun onContextRecreated(onRecover: () -> Unit): Disposable {
        synchronized(listeners) { listeners.add(onRecover) }
        // Disposing twice is harmless: the second remove finds no entry and changes nothing.
        return Disposable {
            synchronized(listeners) { listeners.remove(onRecover) }
        }
    }

    /** Live subscriber count. */
    val subscriberCount: Int
        get() = synchronized(listeners) { listeners.size }
}
