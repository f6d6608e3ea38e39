package valtaren.zungjunggame.platform

import com.badlogic.gdx.utils.Disposable

/**
 * Policy for render contexts that are not durable.
 */
object VolatileGpuContexts : GpuContextPolicy {
    /**
     * Non-durable contexts are still reported as such, even though no recovery hook is registered.
     */
    override val contextsAreDurable: Boolean = false

    /** No-op — nothing is registered; the returned handle does nothing. */
    override fun onContextRecreated(onRecover: () -> Unit): Disposable = Disposable { }
}
