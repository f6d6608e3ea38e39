package valtaren.zungjunggame.render.assets

import com.badlogic.gdx.Gdx

/**
 * Registry of texture owners' re-upload steps, keyed by owner and replayed
 * in registration order by [recoverAll].
 */
object TextureRecovery {
    /**
     * Insertion order fixes replay order. Re-registering an owner keeps its slot and replaces its
     * step.
     */
    private val owners = LinkedHashMap<String, () -> Unit>()

    /**
     * Registers the owner's re-upload step AND runs it once. A failure of
     * that initial upload surfaces as a log line rather than from the
     * registering call site.
     */
    fun register(owner: String, reload: () -> Unit) {
        // The step is stored before it runs, so a failed first upload is still retried by
        // recoverAll.
        owners[owner] = reload
        run {
            try {
                reload()
            } catch (t: Throwable) {
                // A failed initial upload is only logged, so the caller continues as if
                // registration succeeded.
                Gdx.app?.error("TextureRecovery", "initial $owner failed: ${t.message}", t)
            }
        }
    }

    /** Stores the reload without running it. */
    fun registerOnly(owner: String, reload: () -> Unit) {
        owners[owner] = reload
    }

    /** Removes one owner exactly. */
    fun unregister(owner: String) { owners.remove(owner) }

    /**
     * Re-uploads every registered owner, fault-isolated per owner, then
     * logs the tally.
     */
    fun recoverAll(reason: String) {
        var done = 0
        // Reloads must not change the registry while this loop runs, or iteration throws.
        for ((owner, reload) in owners) {
            try {
                reload(); done++
            } catch (t: Throwable) {
                Gdx.app?.error("TextureRecovery", "$owner reload failed ($reason): ${t.message}", t)
            }
        }
        // Only successes are reported here. Failures appear only in the error lines above.
        Gdx.app?.log("TextureRecovery", "re-uploaded $done owner(s) after $reason")
    }

    /** Test isolation only: a fresh registry per test. */
    fun resetForTests() = owners.clear()
}
