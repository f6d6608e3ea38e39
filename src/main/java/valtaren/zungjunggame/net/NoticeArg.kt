package valtaren.zungjunggame.net

/**
 * One argument of a notice template: plain text, a tagged count, or a
 * batch of template rows.
 */
sealed interface NoticeArg {
    /** An already plain text value */
    data class Text(val value: String) : NoticeArg

    /** Count value tagged with what it counts */
    data class Count(val count: Long, val key: String) : NoticeArg

    /** A table of rows, each rendered with [rowTemplateKey] from its own arguments */
    data class Batch(
        val rowTemplateKey: String,
        val rows: List<List<NoticeArg>>,
    ) : NoticeArg
}
