package valtaren.zungjunggame.ui

import com.badlogic.gdx.utils.Disposable

/**
 * An owned lifetime region. When a scope is [dispose]d it disposes its children first,
 * then every [own]ed resource in reverse registration order, and finally removes itself
 * from its parent. A disposed scope cannot accept new resources.
 */
class Scope private constructor(val name: String, private val parent: Scope?) : Disposable {
    private val resources = ArrayList<Owned>()
    private val children = ArrayList<Scope>()
    var isClosed: Boolean = false
        private set

    init {
        parent?.children?.add(this)
    }

    /** Take ownership of the resource returned by [create]. Disposed with this scope. */
    fun <T : Disposable> own(what: String, create: () -> T): T {
        // Checked before create runs, so nothing is built for a closed scope.
        check(!isClosed) { "scope $name is closed; cannot own $what" }
        val resource = create()
        resources.add(Owned(resource))
        return resource
    }

    /** Create a child scope, disposed before this one's resources. */
    fun child(what: String): Scope {
        check(!isClosed) { "scope $name is closed; cannot create child $what" }
        return Scope(what, this)
    }

    /**
     * Repeated calls are no-ops because the flag is set before any disposal begins.
     */
    override fun dispose() {
        if (isClosed) return
        isClosed = true
        // Children first, newest to oldest, then owned resources in reverse order.
        val closing = children.toList()
        children.clear()
        for (child in closing.reversed()) child.dispose()
        // If a resource's dispose throws, later ones are skipped and the list is not cleared.
        for (owned in resources.asReversed()) owned.resource.dispose()
        resources.clear()
        // Detaching keeps a long-lived parent from holding disposed children.
        parent?.children?.remove(this)
    }

    private class Owned(val resource: Disposable)

    companion object {
        fun root(name: String): Scope = Scope(name, null)
    }
}
