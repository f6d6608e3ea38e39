package valtaren.zungjunggame.platform

import com.badlogic.gdx.utils.Disposable

/**
 * Per-platform policy for the lifetime of GPU contexts, chosen through [factory].
 * Defaults to [VolatileGpuContexts].
 */
interface GpuContextPolicy {

    /** Whether GPU contexts are treated as surviving a context recreation. */
    val contextsAreDurable: Boolean

    /**
     * Subscribe [onRecover] to context-recreation notifications. Disposing the
     * returned handle withdraws the subscription.
     */
    fun onContextRecreated(onRecover: () -> Unit): Disposable

    companion object {
        /**
         * Platforms replace this before create(); until then every caller gets
         * VolatileGpuContexts.
         */
        var factory: () -> GpuContextPolicy = { VolatileGpuContexts }
        /**
         * Evaluates factory per call, so an object factory yields the same instance and a class
         * factory a new one.
         */
        fun create(): GpuContextPolicy = factory()
    }
}
