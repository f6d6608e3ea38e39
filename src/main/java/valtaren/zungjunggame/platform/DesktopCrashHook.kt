package valtaren.zungjunggame.platform

/**
 * Crash-reporting hook. A reporter can be installed in [onThrowable]; with none
 * installed, reporting is a no-op.
 */
object DesktopCrashHook {

    /** Receives (thread, throwable, where). Invoked from the faulting thread. */
    @Volatile
    var onThrowable: ((Thread, Throwable, String) -> Unit)? = null

    /**
     * Report [error] raised while running [where] to the installed hook, if any.
     * Safe to call off the main thread.
     */
    fun report(where: String, error: Throwable) {
        // A throwing hook must never mask the real error, so swallow the secondary failure.
        try {
            // The hook is read once per call, so a concurrent swap never sees a half-installed
            // reporter.
            onThrowable?.invoke(Thread.currentThread(), error, where)
        } catch (_: Throwable) {
            // ignore — reporting must not take the app down with the real failure
        }
    }

    /**
     * Run [action], routing any [Throwable] to [report] under [where], then
     * re-throwing it.
     */
    inline fun run(where: String, action: () -> Unit) {
        // Inline, so the action may return from the enclosing function; only thrown errors are
        // routed.
        try {
            action()
        } catch (t: Throwable) {
            report(where, t)
            // Rethrows the same instance, keeping its stack trace, after the hook has seen it.
            throw t
        }
    }
}
