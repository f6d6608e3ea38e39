package valtaren.zungjunggame.features.notices

import valtaren.zungjunggame.net.NoticeEntry

/**
 * Input to the notices overlay: the title key, the notices to show, the loading and
 * error state, and the time the input was made.
 */
data class NoticesRenderInput(
    val titleKey: String = "notice.title",
    val notices: List<NoticeEntry> = emptyList(),
    val loading: Boolean = false,
    val error: String? = null,
    val nowMs: Long = System.currentTimeMillis(),
)
