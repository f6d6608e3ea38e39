package valtaren.zungjunggame.platform

import com.badlogic.gdx.utils.Disposable

/**
 * [GpuContextPolicy] for contexts that are treated as durable: subscriptions are
 * never recorded, and the returned handle disposes nothing.
 */
object DurableGpuContexts : GpuContextPolicy {

    override val contextsAreDurable = true

    /**
     * A fresh no-op handle each call; onRecover is never stored or invoked.
     */
    override fun onContextRecreated(onRecover: () -> Unit): Disposable = Disposable { }
}
