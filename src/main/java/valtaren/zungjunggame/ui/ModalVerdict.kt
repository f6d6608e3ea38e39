package valtaren.zungjunggame.ui

/**
 * What a modal reports to its owner:
 *
 * - [selectedId] — the id of the activated member, if any.
 * - [close] — whether the close affordance fired.
 * - [dragScrollOffset] — the scroll offset reported while a drag glide is in progress.
 * - [settledScrollOffset] — the offset a settled glide came to rest at.
 */
data class ModalVerdict(
    val selectedId: String? = null,
    val close: Boolean = false,
    val dragScrollOffset: Float? = null,
    val settledScrollOffset: Float? = null
)
