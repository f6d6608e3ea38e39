/*
 * Holds one shadow-ranked run's loaded hands and the browsing state over its attempts: the
 * selected attempt and whether the dropdown is open. load clears every field, sets loading and
 * asks the wire for the document, and the callback, passed through gate.begin, fills in either the
 * document or the error fields. step, toggleDropdown and select do nothing until a document with
 * attempts is present.
 */
package valtaren.zungjunggame.net

import com.badlogic.gdx.utils.Disposable

/** Loads & browses the retained hands of a shadow-ranked run. Pure-Kotlin
 *  state & sequencing — the sender is swap-in, so a fake can drive this. */
class ShadowRankedHandsClient(
    private val api: ShadowRankedHandsWire = ShadowRankedWire,
) : Disposable {

    var document: ChallengeHands? = null
        private set
    var selectedIndex: Int = 0
        private set
    var dropdownOpen: Boolean = false
        private set
    var loading: Boolean = false
        private set
    var error: String? = null
        private set
    var errorCode: String? = null
        private set
    /**
     * Called with the token whose load failed with an Unauthorized wire error.
     */
    var onUnauthorized: ((String) -> Unit)? = null

    private val gate = RequestGate()
    private var requestedPublicId: String? = null

    fun clear() {
        gate.supersede()
        requestedPublicId = null
        resetState()
    }

    override fun dispose() = clear()

    fun load(token: String?, publicId: String) {
        // Stored before the token check, so a later reload can retry this run once a token is
        // available.
        requestedPublicId = publicId
        if (token.isNullOrBlank()) {
            gate.supersede()
            resetState()
            return
        }
        resetState()
        loading = true
        api.loadHands(token, publicId, gate.begin { result: Result<ChallengeHands> ->
            loading = false
            result
                .onSuccess { doc ->
                    document = doc
                    error = null
                    errorCode = null
                    dropdownOpen = false
                    // Preselect the player's own attempt, falling back to the first one.
                    val idx = doc.attempts.indexOfFirst { it.isYou }
                    selectedIndex = if (idx >= 0) idx else 0
                }
                .onFailure { e ->
                    error = e.message
                    // Failures that are not ShadowRankedWireException still set error from the
                    // message but leave errorCode null.
                    errorCode = (e as? ShadowRankedWireException)?.code
                    if (e is ShadowRankedWireException &&
                        e.error == ShadowRankedWireError.Unauthorized
                    ) {
                        onUnauthorized?.invoke(token)
                    }
                }
        })
    }

    /** Refetches the currently requested run. */
    fun reload(token: String?) {
        val id = requestedPublicId ?: return
        load(token, id)
    }

    /**
     * After a failed load, document is null and loading is false, so this returns false even for
     * the same id.
     */
    fun isActive(publicId: String): Boolean =
        requestedPublicId == publicId && (loading || document != null)

    /** Moves the selection by [delta]. Wraps at the ends. No-op while the
     *  dropdown is open or before any successful load. */
    fun step(delta: Int) {
        val count = document?.attempts?.size ?: 0
        if (dropdownOpen || count == 0) return
        // Kotlin % keeps the sign of the dividend, so count is added before the second % to keep
        // the result in range: with 3 attempts, index 0 and delta -1 give (-1 + 3) % 3 = 2.
        selectedIndex = ((selectedIndex + delta) % count + count) % count
    }

    fun toggleDropdown() {
        if (document?.attempts.isNullOrEmpty()) return
        dropdownOpen = !dropdownOpen
    }

    fun select(index: Int) {
        val attempts = document?.attempts ?: return
        // An out-of-range index keeps the current selection but still closes the dropdown.
        if (index in attempts.indices) selectedIndex = index
        dropdownOpen = false
    }

    private fun resetState() {
        document = null
        selectedIndex = 0
        dropdownOpen = false
        loading = false
        error = null
        errorCode = null
    }
}
