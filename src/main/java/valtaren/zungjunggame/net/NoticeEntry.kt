package valtaren.zungjunggame.net

/**
 * One inbox notice. [templateKey] and [args] are kept as received
 * rather than resolved into display text.
 */
data class NoticeEntry(
    val id: Long,
    val kind: NoticeKind,
    val templateKey: String,
    val args: List<NoticeArg>,
    val createdAt: String,
    val seen: Boolean,
    val emailed: Boolean,
)
