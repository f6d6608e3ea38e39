package valtaren.zungjunggame.app

/**
 * Remembers where the player was reading a Reference section: the contents' scroll position and
 * the section's own reading position.
 */
data class SectionBookmark(
    val pageId: String,
    val tocScrollY: Float,
    val contentScrollY: Float,
)
