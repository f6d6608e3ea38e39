package valtaren.zungjunggame.net

import com.badlogic.gdx.utils.JsonReader
import com.badlogic.gdx.utils.JsonValue

/**
 * Pure JSON encode/decode for the notice inbox API, using libGDX's
 * [JsonReader].
 *
 * Wire shapes: the list response is
 * `{ "notices": [{ "id", "kind", "template_key", "args", "created_at",
 * "seen", "emailed" }] }`, where each notice `arg` is one of:
 * - `{ "count": N, "key": "..." }` - count value tagged with what it counts
 * - `{ "row_template_key": "...", "rows": [[arg]] }` - batch table
 * - a bare string - an already plain text value
 */
object NoticeJson {
    /** Encodes the mark-as-seen request body, `{"ids":[...]}` */
    fun seenRequestBody(ids: List<Long>): String = buildString {
        // Ids are written as bare numbers, so [3, 7] becomes {"ids":[3,7]}; an empty list gives
        // {"ids":[]}.
        append("""{"ids":[""")
        ids.forEachIndexed { index, id ->
            if (index > 0) append(',')
            append(id)
        }
        append("]}")
    }

    /** Parses a notice list response body */
    fun parseList(body: String): NoticeList {
        val root = JsonReader().parse(body)
            ?: throw IllegalArgumentException("empty notice list response")
        val noticesArray = root.get("notices")
            ?: throw IllegalArgumentException("missing notices")
        val notices = mutableListOf<NoticeEntry>()
        // A JSON null for "notices" gives an empty list, while a missing key throws above.
        var entry = if (noticesArray.isNull) null else noticesArray.child
        while (entry != null) {
            notices += parseEntry(entry)
            entry = entry.next
        }
        return NoticeList(notices)
    }

    /** Maps the wire `kind` string to [NoticeKind]; unknown values fall back to `LaterPlay` */
    fun parseKind(raw: String): NoticeKind = when (raw) {
        "digest" -> NoticeKind.Digest
        "admin" -> NoticeKind.Admin
        else -> NoticeKind.LaterPlay
    }

    /**
     * Only template_key is required; other missing fields get defaults, and a missing or
     * non-numeric id is left to getLong to reject.
     */
    internal fun parseEntry(value: JsonValue): NoticeEntry = NoticeEntry(
        id = value.getLong("id"),
        templateKey = value.getString("template_key")
            ?: throw IllegalArgumentException("missing notice.template_key"),
        kind = parseKind(value.getString("kind", "later_play")),
        args = parseArgs(value.get("args")),
        createdAt = value.getString("created_at", ""),
        seen = value.getBoolean("seen", false),
        emailed = value.getBoolean("emailed", false),
    )

    private fun parseArgs(array: JsonValue?): List<NoticeArg> {
        if (array == null || array.isNull) return emptyList()
        val result = mutableListOf<NoticeArg>()
        var item = array.child
        while (item != null) {
            result += parseArg(item)
            item = item.next
        }
        return result
    }

    /**
     * Order matters: an object with both row_template_key and count parses as a Batch, and a bare
     * string is caught before any key lookup.
     */
    private fun parseArg(value: JsonValue): NoticeArg = when {
        value.isString -> NoticeArg.Text(value.asString())
        value.get("row_template_key") != null -> NoticeArg.Batch(
            rowTemplateKey = value.getString("row_template_key")
                ?: throw IllegalArgumentException("missing batch.row_template_key"),
            rows = parseRows(value.get("rows")),
        )
        // The count is read as a Long, so a wire value such as 12 becomes Count(12, key).
        value.get("count") != null -> NoticeArg.Count(
            count = value.getLong("count"),
            key = value.getString("key")
                ?: throw IllegalArgumentException("missing count.key"),
        )
        else -> throw IllegalArgumentException("unknown notice argument")
    }

    /**
     * Each row is itself a JSON array of args; an empty row yields an empty cell list rather than
     * being dropped.
     */
    private fun parseRows(array: JsonValue?): List<List<NoticeArg>> {
        if (array == null || array.isNull) return emptyList()
        val result = mutableListOf<List<NoticeArg>>()
        var row = array.child
        while (row != null) {
            val cells = mutableListOf<NoticeArg>()
            var cell = row.child
            while (cell != null) {
                cells += parseArg(cell)
                cell = cell.next
            }
            result += cells
            row = row.next
        }
        return result
    }
}
