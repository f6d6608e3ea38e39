/*
 * Builds one markup string from notice entries. Each entry's template is filled with its
 * arguments, which are rendered recursively. A muted sent label goes before the entry when one
 * exists, and entries are separated by blank lines.
 */
package valtaren.zungjunggame.features.notices

import valtaren.zungjunggame.i18n.L10n
import valtaren.zungjunggame.net.MatchHistoryFormat
import valtaren.zungjunggame.net.NoticeArg
import valtaren.zungjunggame.net.NoticeEntry

object NoticeMarkup {
    fun list(
        notices: List<NoticeEntry>,
        loading: Boolean = false,
        error: String? = null,
        nowMs: Long = System.currentTimeMillis(),
    ): String {
        if (notices.isEmpty()) {
            // Applies only to an empty list: an error message wins over the loading text, and the
            // loading text wins over the empty-list text.
            return error ?: if (loading) L10n.get("history.loading") else L10n.get("notice.empty")
        }
        return notices.joinToString("\n\n") { notice(it, nowMs) }
    }

    fun notice(
        entry: NoticeEntry,
        nowMs: Long = System.currentTimeMillis(),
    ): String {
        val body = L10n.format(entry.templateKey, *entry.args.map { renderArg(it) }.toTypedArray())
        val sent = MatchHistoryFormat.sentLabel(entry.createdAt, nowMs) ?: return body
        return "[muted]$sent[/]<br/> $body"
    }

    /**
     * Batch arguments fill the row template once per row and join the rows with newlines; row
     * cells recurse, so a batch can contain counts or further batches.
     */
    private fun renderArg(arg: NoticeArg): String =
        when (arg) {
            is NoticeArg.Text -> arg.value
            is NoticeArg.Count -> renderCount(arg)
            is NoticeArg.Batch -> arg.rows.joinToString("\n") { row ->
                L10n.format(arg.rowTemplateKey, *row.map { renderArg(it) }.toTypedArray())
            }
        }

    private fun renderCount(count: NoticeArg.Count): String = L10n.format(count.key, count.count.toString())
}
