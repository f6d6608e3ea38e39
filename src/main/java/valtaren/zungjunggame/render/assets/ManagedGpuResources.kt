package valtaren.zungjunggame.render.assets

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.invalidateMeshesAfterContextLoss
import com.badlogic.gdx.graphics.g2d.SpriteBatch

/**
 * Registry of rebuild steps for GPU objects, keyed by name and replayed
 * in registration order by [recoverAll].
 */
object ManagedGpuResources {
    private const val TAG = "GpuRecovery"
    /**
     * LinkedHashMap keeps replay in registration order. Re-registering a key replaces its step but
     * keeps its original position.
     */
    private val steps = LinkedHashMap<String, () -> Unit>()

    fun register(key: String, recover: () -> Unit) {
        steps[key] = recover
    }

    fun unregister(key: String) {
        steps.remove(key)
    }

    /** Runs every rebuild step, isolating one corrupt resource from the rest. */
    fun recoverAll(reason: String) {
        var done = 0
        // Steps must not register or unregister while this loop runs, or the map iterator throws.
        for ((key, step) in steps) {
            try {
                step(); done++
            } catch (t: Throwable) {
                Gdx.app?.error(TAG, "$key recovery failed ($reason): ${t.message}", t)
            }
        }
        // The tally counts successes against all steps, so a shortfall shows how many failed.
        Gdx.app?.log(TAG, "recovered $done/${steps.size} managed resource(s) after $reason")
    }

    /** Invalidates managed meshes after a context loss; no-op without an application. */
    fun invalidateManagedMeshes() {
        // Without an application, for example in unit tests, nothing is invalidated.
        Gdx.app?.let { invalidateMeshesAfterContextLoss(it) }
    }

    /** Gives the batch a freshly compiled default shader. */
    fun rebuildBatchShader(batch: SpriteBatch) {
        batch.shader = SpriteBatch.createDefaultShader()
    }

    /** Registers a step that drops a lazily created texture on recovery. */
    fun registerLazyTexture(key: String, drop: () -> Unit) = register(key, drop)

    /** Number of registered steps. */
    val size: Int get() = steps.size

    /** Test-isolation hook. */
    fun resetForTests() = steps.clear()
}
