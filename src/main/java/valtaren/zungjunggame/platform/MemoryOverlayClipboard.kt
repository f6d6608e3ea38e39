/*
 * Holds copied text in contents; paste calls back at once, on the caller's thread.
 */
package valtaren.zungjunggame.platform

/** In-memory [OverlayClipboard]. */
class MemoryOverlayClipboard(var contents: String = "") : OverlayClipboard {
    override fun copy(text: String) {
        contents = text
    }

    override fun paste(onDone: (String?) -> Unit) = onDone(contents)
}
