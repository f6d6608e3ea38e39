/*
 * Turns a Markdown-like source string into a RichDoc of blocks whose text is held as lists of
 * Inline spans. parse walks the lines once with a shared index and tries, in order, center
 * markers, headings, bullet and numbered lists, tables and finally paragraphs; every block's text
 * goes through parseInlines. parseInlines scans characters left to right, buffering plain text and
 * flushing it as a styled Text span whenever bold, italic, underline or the color stack changes.
 * It hands `{`, `[` and `<` openings to small try-readers that return null to let the character
 * fall through as literal text. emitLink runs link labels back through parseInlines, and
 * mergeAdjacent joins neighbouring Text spans with equal style and link target.
 */
package valtaren.zungjunggame.render.richtext

/**
 * Minimal Markdown-flavored parser.
 *
 * Block: `- ` / `* ` bullets, `1.` numbered lists (consecutive same-kind lines
 * merge; a following plain line continues the previous list item), GFM tables
 * (header row + delimiter row + body rows, `\|` escape, `:--:` column alignment),
 * `#`–`###` headings, and `:::center` … `:::` wrapping blocks.
 * Inline: `**bold**`, `*italic*`, `__underline__`, `{XX}` tile grammar,
 * `[text](#href)` / `[text](path/to/file.md)` links, `<url>` autolinks,
 * `[color]` … `[/color]` spans (known color names + `#` hex colors), and
 * `<br>` hard breaks. No images, quote or code blocks (`>`, `` ` `` fall
 * through as plain paragraphs).
 */
object RichMarkupParser {

    /** Longest `[...]` tag body we treat as a color tag (`#rrggbb` is 7 chars, plus margin). */
    private const val MAX_TAG_LEN = 16

    /**
     * Only one to three `#` followed by whitespace count; `#### x` fails because the fourth `#`
     * sits where whitespace is required, so it becomes paragraph text.
     */
    private val HEADING = Regex("""^(#{1,3})\s+(.+)$""")
    private val BULLET = Regex("""^[-*]\s+(.+)$""")
    /**
     * The first group holds the item number and the second the item text.
     */
    private val NUMBERED = Regex("""^(\d+)\.\s+(.+)$""")

    fun parse(source: String): RichDoc {
        // CRLF is replaced before lone CR so a Windows line ending yields one break, not two.
        val text = source.replace("\r\n", "\n").replace('\r', '\n')
        val lines = text.split('\n')
        val blocks = ArrayList<Block>()
        var i = 0
        // Counts open `:::center` markers so nested blocks work; any depth above zero centers
        // blocks and turns list syntax into ordinary paragraph text.
        var centerDepth = 0

        while (i < lines.size) {
            val raw = lines[i]
            val line = raw.trimEnd()
            val trimmed = line.trim()

            // :::center markers
            if (trimmed == ":::center") {
                centerDepth++
                i++
                continue
            }
            // A closing marker only counts while a center block is open; otherwise it falls
            // through and is dropped by the paragraph branch at the bottom.
            if (trimmed == ":::") {
                if (centerDepth > 0) {
                    centerDepth--
                    i++
                    continue
                }
            }

            if (trimmed.isEmpty()) {
                i++
                continue
            }

            val align = if (centerDepth > 0) RichAlign.Center else RichAlign.Left

            val m = HEADING.matchEntire(trimmed)
            if (m != null) {
                val level = m.groupValues[1].length.coerceIn(1, 3)
                val content = m.groupValues[2].trim()
                blocks.add(Block.Heading(level, parseInlines(content), align))
                i++
                continue
            }

            // Bullets are recognised only outside center blocks. The inner loop gathers items
            // until a blank line, a table start, or a line isListContinuation rejects; any other
            // plain line is appended to the last item with a space, so `- a` then `b` yields one
            // item `a b`.
            if (BULLET.matchEntire(trimmed) != null && align == RichAlign.Left) {
                val items = ArrayList<List<Inline>>()
                val texts = ArrayList<String>()
                while (i < lines.size) {
                    val l = lines[i].trim()
                    if (l.isEmpty()) break
                    val bm = BULLET.matchEntire(l)
                    if (bm != null) {
                        texts.add(bm.groupValues[1].trim())
                        i++
                        continue
                    }
                    // Ending on a table start keeps a following header row out of the list item.
                    if (isTableStart(lines, i) || texts.isEmpty() || !isListContinuation(l)) break
                    texts[texts.lastIndex] = texts.last() + " " + l
                    i++
                }
                texts.forEach { items.add(parseInlines(it)) }
                blocks.add(Block.BulletList(items))
                // i already points at the line that ended the list, so the outer loop resumes
                // there.
                continue
            }

            val nm = NUMBERED.matchEntire(trimmed)
            if (nm != null && align == RichAlign.Left) {
                // Only the first line's number is kept: `3.` then `7.` gives a list starting at 3,
                // and the second number is discarded.
                val start = nm.groupValues[1].toInt()
                val items = ArrayList<List<Inline>>()
                val texts = ArrayList<String>()
                while (i < lines.size) {
                    val l = lines[i].trim()
                    if (l.isEmpty()) break
                    val nmatch = NUMBERED.matchEntire(l)
                    if (nmatch != null) {
                        texts.add(nmatch.groupValues[2].trim())
                        i++
                        continue
                    }
                    // Same continuation rules as bullets; a bullet line ends a numbered list and
                    // starts a bullet list on the next outer pass.
                    if (isTableStart(lines, i) || texts.isEmpty() || !isListContinuation(l)) break
                    texts[texts.lastIndex] = texts.last() + " " + l
                    i++
                }
                texts.forEach { items.add(parseInlines(it)) }
                blocks.add(Block.NumberedList(items, start))
                continue
            }

            // Outside center blocks, a header row that also matches BULLET or NUMBERED has already
            // been taken as a list item before this check.
            if (isTableStart(lines, i)) {
                val (table, next) = parseTable(lines, i)
                blocks.add(table)
                i = next
                continue
            }

            // Paragraph: merge until blank or special line
            val para = ArrayList<String>()
            // Collects consecutive lines into one paragraph, stopping at anything another branch
            // would claim; lines are joined with single spaces, so source line breaks inside a
            // paragraph do not survive unless written as `<br>`.
            while (i < lines.size) {
                val l = lines[i].trimEnd()
                val t = l.trim()
                if (t.isEmpty()) break
                if (t == ":::center" || t == ":::") break
                if (HEADING.matches(t)) break
                if (isTableStart(lines, i)) break
                if (align == RichAlign.Left && (BULLET.matches(t) || NUMBERED.matches(t))) break
                para.add(t)
                i++
            }
            if (para.isNotEmpty()) {
                val joined = para.joinToString(" ")
                blocks.add(Block.Paragraph(parseInlines(joined), align))
            } else {
                // Stray `:::` with no open center block: skip it.
                i++
            }
        }

        return RichDoc(blocks)
    }

    /**
     * Parses inline spans: markdown emphasis `**` / `*` / `__`, `{XX}` tile groups,
     * `[text](url)` / `<url>` links, `[color]` … `[/color]`, and `<br>`.
     * Other `<…>` text and mismatched tags pass through literally. `__` is underline;
     * a single `_` is not italic, so identifiers like `t_j_123` keep their underscores.
     */
    fun parseInlines(text: String): List<Inline> {
        // Style state below is per call: an unclosed `**` or `*` stays on only to the end of this
        // text, and the next call starts plain.
        if (text.isEmpty()) return emptyList()
        val out = ArrayList<Inline>()
        val buf = StringBuilder()
        var bold = false
        var italic = false
        var underline = false
        // The innermost (last added) color styles flushed text; a close tag pops it.
        val colorStack = ArrayDeque<RichColor>()

        // Emits buffered text with the style in force before a pending change, which is why every
        // toggle and accepted tag calls flush first.
        fun flush() {
            if (buf.isEmpty()) return
            val s = buf.toString()
            val color = colorStack.lastOrNull()
            out.add(Inline.Text(s, TextStyle(bold, italic, underline, color)))
            buf.setLength(0)
        }

        var i = 0
        while (i < text.length) {
            val c = text[i]

            // The braces are consumed only when TileNotation.tryParseGroup returns non-null; an
            // empty list still swallows them but adds no span, and null leaves `{` as a literal
            // character.
            if (c == '{') {
                val close = text.indexOf('}', i + 1)
                if (close >= 0) {
                    val inner = text.substring(i + 1, close)
                    val tiles = TileNotation.tryParseGroup(inner)
                    if (tiles != null) {
                        flush()
                        if (tiles.isNotEmpty()) {
                            out.add(Inline.TileRun(tiles))
                        }
                        i = close + 1
                        continue
                    }
                }
            }

            // The double asterisk is tested before the single-asterisk italic branch, so `**`
            // never reads as two italic toggles. Example: `a**b**c` gives `a`, bold `b`, `c`.
            if (c == '*' && i + 1 < text.length && text[i + 1] == '*') {
                flush()
                bold = !bold
                i += 2
                continue
            }

            // Only a doubled underscore toggles underline; a single `_` reaches the buffer as
            // text.
            if (c == '_' && i + 1 < text.length && text[i + 1] == '_') {
                flush()
                underline = !underline
                i += 2
                continue
            }

            if (c == '[') {
                // Markdown link form has priority over color tags.
                // Bracket-depth scanning lets `[label with [nested] brackets]` work.
                val link = tryReadMarkdownLink(text, i)
                if (link != null) {
                    flush()
                    emitLink(out, link.label, link.href)
                    i = link.endIndex
                    continue
                }
            }

            // Reached when the link reader fails; a tag applyColorTag rejects, such as `[note]`,
            // leaves `[` as text and the rest is scanned normally.
            if (c == '[') {
                val tag = tryReadBracketTag(text, i)
                if (tag != null) {
                    // flush runs inside applyColorTag only once the tag is accepted, so rejected
                    // tags never split the buffer.
                    val handled = applyColorTag(tag.body, colorStack) { flush() }
                    if (handled) {
                        i = tag.endIndex
                        continue
                    }
                }
            }

            // `<br>` is tried before autolinks, since `br` alone would also pass the autolink's
            // bare-word pattern.
            if (c == '<') {
                val brEnd = tryReadBr(text, i)
                if (brEnd != null) {
                    flush()
                    out.add(Inline.LineBreak)
                    i = brEnd
                    continue
                }
                // Autolink `<url>` via angle-bracket syntax.
                val auto = tryReadAutolink(text, i)
                if (auto != null) {
                    flush()
                    emitLink(out, auto.display, auto.href)
                    i = auto.endIndex
                    continue
                }
            }

            // Any `*` left after the `**` check toggles italic; an unpaired `*` italicizes the
            // rest of the text.
            if (c == '*') {
                flush()
                italic = !italic
                i++
                continue
            }

            buf.append(c)
            i++
        }
        flush()
        // Rejoins spans split by accepted tags that left the style unchanged, e.g.
        // `[red]a[/red][red]b[/red]` becomes one red `ab` span.
        return mergeAdjacent(out)
    }

    /**
     * Finds `[label](href)` with bracket-depth-aware label scanning. Returns null
     * on malformed inputs so the caller falls back to `[color]` tag handling.
     */
    private data class MdLink(val label: String, val href: String, val endIndex: Int)

    /**
     * Returns null if the brackets never balance, no `(` follows directly, the parentheses never
     * balance, or the trimmed href is empty; endIndex points just past `)`.
     */
    private fun tryReadMarkdownLink(text: String, start: Int): MdLink? {
        if (start >= text.length || text[start] != '[') return null
        // Scan label, allowing nested brackets.
        var i = start + 1
        var depth = 1
        /**
         * The loop stops without advancing when depth reaches zero, leaving i on the matching `]`;
         * if text runs out, depth stays positive and the short-circuit below avoids indexing past
         * the end. Example: `[a [b]](x)` gives label `a [b]`.
         */
        while (i < text.length && depth > 0) {
            when (text[i]) {
                '[' -> depth++
                ']' -> depth--
            }
            if (depth > 0) i++
        }
        if (depth != 0 || text[i] != ']') return null
        val labelEnd = i
        // Expect `(` immediately.
        if (labelEnd + 1 >= text.length || text[labelEnd + 1] != '(') return null
        // Scan href up to matching `)`; same depth discipline.
        var j = labelEnd + 2
        var pDepth = 1
        /**
         * Balanced parentheses let an href like `a_(b).md` keep its inner `)`.
         */
        while (j < text.length && pDepth > 0) {
            when (text[j]) {
                '(' -> pDepth++
                ')' -> pDepth--
            }
            if (pDepth > 0) j++
        }
        if (pDepth != 0 || text[j] != ')') return null
        val label = text.substring(start + 1, labelEnd)
        /**
         * The href is trimmed, so `[x]( #top )` links to `#top`.
         */
        val href = text.substring(labelEnd + 2, j).trim()
        if (href.isEmpty()) return null
        return MdLink(label, href, j + 1)
    }

    /** `<https://…>` / `<mailto:…>` / `<#…>` / `<*.md>`. */
    private data class AutoLink(val display: String, val href: String, val endIndex: Int)

    /**
     * Uses the first `>` after `<`, so the inner text never contains `>`; it must be 1 to 200
     * characters after trimming.
     */
    private fun tryReadAutolink(text: String, start: Int): AutoLink? {
        if (start >= text.length || text[start] != '<') return null
        val close = text.indexOf('>', start + 1)
        if (close < 0) return null
        val inner = text.substring(start + 1, close).trim()
        if (inner.isEmpty() || inner.length > 200) return null
        // Reject any whitespace inside — `<>` is for URLs, not free text.
        if (inner.any { it.isWhitespace() }) return null
        /**
         * The last pattern also accepts bare tokens starting with a letter or digit and made of
         * letters, digits, `.`, `_`, `/`, `#` and `-`, so `<page>` becomes a link whose display
         * and href are both `page`.
         */
        val looksLikeLink = inner.startsWith("http://", ignoreCase = true) ||
            inner.startsWith("https://", ignoreCase = true) ||
            inner.startsWith("mailto:", ignoreCase = true) ||
            (inner.startsWith('#') && inner.length > 1) ||
            inner.endsWith(".md", ignoreCase = true) ||
            (inner.matches(Regex("""[A-Za-z0-9][A-Za-z0-9._/#\-]*""")))
        if (!looksLikeLink) return null
        return AutoLink(display = inner, href = inner, endIndex = close + 1)
    }

    /**
     * Emits children of a link label parsed by [parseInlines], stamping each
     * Text child with [Inline.Text.linkHref] + a default link color. Nested
     * styles (`**`, `__`) inside the label are preserved.
     */
    private fun emitLink(out: MutableList<Inline>, label: String, href: String) {
        // Empty label (e.g. `[](href)`): fall back to href as the visible text.
        val visibleLabel = label.ifEmpty { href }
        // The label is parsed with fresh state, so emphasis opened outside the link does not carry
        // inside; a color set within the label is kept, otherwise LINK_COLOR applies.
        val labelInlines = parseInlines(visibleLabel)
        // When the label yields no spans, e.g. a bare `**`, the raw label text is shown so the
        // link still has visible text.
        if (labelInlines.isEmpty()) {
            out.add(Inline.Text(visibleLabel, TextStyle(color = LINK_COLOR), linkHref = href))
            return
        }
        for (child in labelInlines) {
            when (child) {
                is Inline.Text -> {
                    val style = child.style.let { s ->
                        if (s.color == null) s.copy(color = LINK_COLOR) else s
                    }
                    out.add(child.copy(style = style, linkHref = href))
                }
                is Inline.LineBreak -> out.add(child)
                is Inline.TileRun -> out.add(child)
            }
        }
    }

    private val LINK_COLOR = RichColor.Named("link")

    private data class BracketTag(val body: String, val endIndex: Int)

    /**
     * Accepts `<br>`, `<br/>` and `<BR />`; the 8-character cap on the distance from `<` to `>`
     * rejects longer tags before any substring is taken.
     */
    private fun tryReadBr(text: String, start: Int): Int? {
        if (start >= text.length || text[start] != '<') return null
        val close = text.indexOf('>', start + 1)
        if (close < 0 || close - start > 8) return null
        val inner = text.substring(start + 1, close).trim()
        val body = if (inner.endsWith('/')) inner.dropLast(1).trimEnd() else inner
        if (!body.equals("br", ignoreCase = true)) return null
        return close + 1
    }

    /**
     * Takes the first `]`, so bodies never contain a closing bracket; bodies over MAX_TAG_LEN are
     * refused and the `[` stays literal.
     */
    private fun tryReadBracketTag(text: String, start: Int): BracketTag? {
        if (start >= text.length || text[start] != '[') return null
        val close = text.indexOf(']', start + 1)
        if (close < 0) return null
        val body = text.substring(start + 1, close)
        if (body.length > MAX_TAG_LEN) return null
        return BracketTag(body, close + 1)
    }

    /**
     * Returns true only when it changed the color stack, calling onChange beforehand so buffered
     * text keeps its old color.
     */
    private fun applyColorTag(
        body: String,
        colorStack: ArrayDeque<RichColor>,
        onChange: () -> Unit,
    ): Boolean {
        // A close tag pops the innermost color whatever name it carries: `[red]a[/blue]b` ends red
        // before `b`. With no color open it is rejected and stays as text.
        if (body.startsWith('/')) {
            if (colorStack.isEmpty()) return false
            val closeName = body.substring(1)
            // `[/]` (empty after slash) or a well-formed `[/name]` closes the
            // most-recent open color; the name is only shape-checked.
            if (closeName.isNotEmpty() && !isValidCloseLabel(closeName)) return false
            onChange()
            colorStack.removeLast()
            return true
        }
        if (body.startsWith('#')) {
            // A null from RichColorPalette.parseHexTag leaves the tag as literal text.
            val hex = RichColorPalette.parseHexTag(body) ?: return false
            onChange()
            colorStack.addLast(hex)
            return true
        }
        if (!isValidColorName(body)) return false
        // Names match case-insensitively and are stored lowercased, so `[Red]` and `[red]` produce
        // the same RichColor.Named.
        if (body.lowercase() !in RichColorPalette.KNOWN_NAMES) return false
        onChange()
        colorStack.addLast(RichColor.Named(body.lowercase()))
        return true
    }

    /** Color-name shape gate: leading ASCII letter, then letters, digits, `_` or `-`; ≤ 16 chars. */
    private fun isValidColorName(s: String): Boolean {
        if (s.isEmpty() || s.length > MAX_TAG_LEN) return false
        if (s[0] !in 'A'..'Z' && s[0] !in 'a'..'z') return false
        return s.all { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it == '_' || it == '-' }
    }

    /** `#` alone, a hex color tag, or a valid color name after the `/`. */
    private fun isValidCloseLabel(s: String): Boolean {
        // Allows `[/#]` as a close tag; the name is never compared with the open color.
        if (s.startsWith('#')) return s == "#" || RichColorPalette.parseHexTag(s) != null
        return isValidColorName(s)
    }

    private fun mergeAdjacent(spans: List<Inline>): List<Inline> {
        // Lists of zero or one span are returned as the same instance.
        if (spans.size <= 1) return spans
        val merged = ArrayList<Inline>(spans.size)
        for (span in spans) {
            val last = merged.lastOrNull()
            // Only Text spans with equal style and link target join; a TileRun or LineBreak
            // between them keeps them apart.
            if (last is Inline.Text && span is Inline.Text
                && last.style == span.style && last.linkHref == span.linkHref) {
                merged[merged.lastIndex] = Inline.Text(last.text + span.text, last.style, last.linkHref)
            } else {
                merged.add(span)
            }
        }
        return merged
    }

    /**
     * One or more dashes with optional colons on either side, e.g. `---`, `:--`, `:-:`.
     */
    private val DELIMITER_CELL = Regex(""":?-+:?""")

    /**
     * A line becomes continuation text of the current item unless it is blank, a center marker, a
     * heading or another list item.
     */
    private fun isListContinuation(trimmed: String): Boolean {
        if (trimmed.isEmpty()) return false
        if (trimmed == ":::center" || trimmed == ":::") return false
        if (HEADING.matches(trimmed)) return false
        if (BULLET.matches(trimmed)) return false
        if (NUMBERED.matches(trimmed)) return false
        return true
    }

    /** GFM table start: a header row of at least two cells followed by a delimiter row with the same cell count. */
    private fun isTableStart(lines: List<String>, index: Int): Boolean {
        // The header needs a following line and at least two cells, so a single-cell row like `| a
        // |` never starts a table.
        if (index + 1 >= lines.size) return false
        val header = splitTableRow(lines[index].trim()) ?: return false
        if (header.size < 2) return false
        val delimiter = splitTableRow(lines[index + 1].trim()) ?: return false
        if (delimiter.size != header.size) return false
        return delimiter.all(::isDelimiterCell)
    }

    /**
     * Called only after isTableStart, so header and delimiter rows exist with equal cell counts;
     * the returned Int is the first line after the table.
     */
    private fun parseTable(lines: List<String>, start: Int): Pair<Block.Table, Int> {
        val header = (splitTableRow(lines[start].trim()) ?: emptyList()).map(::parseInlines)
        val alignments = (splitTableRow(lines[start + 1].trim()) ?: emptyList()).map(::delimiterAlign)
        val columns = header.size
        val rows = ArrayList<List<List<Inline>>>()
        var i = start + 2
        while (i < lines.size) {
            // Body rows run until a line without `|`, so a blank line or plain text ends the table
            // while any line containing `|` is taken as a row.
            val cells = splitTableRow(lines[i].trim()) ?: break
            // Missing cells become empty; extra cells are dropped.
            val row = (0 until columns).map { col ->
                parseInlines(cells.getOrElse(col) { "" })
            }
            rows.add(row)
            i++
        }
        return Block.Table(header, rows, alignments) to i
    }

    /** `\|` is a literal `|` inside a cell, not a column split. */
    private fun splitTableRow(line: String): List<String>? {
        // A null for a pipeless line both ends a table body and fails isTableStart.
        if ('|' !in line) return null
        val cells = ArrayList<String>()
        val cell = StringBuilder()
        var i = 0
        if (line.startsWith("|")) i++
        val end = if (line.endsWith("|") && (line.length < 2 || line[line.length - 2] != '\\')) {
            line.length - 1
        } else {
            line.length
        }
        while (i < end) {
            val c = line[i]
            // Example: `a \| b | c` splits into `a | b` and `c`.
            if (c == '\\' && i + 1 < end && line[i + 1] == '|') {
                cell.append('|')
                i += 2
                continue
            }
            if (c == '|') {
                cells.add(cell.toString().trim())
                cell.setLength(0)
                i++
                continue
            }
            cell.append(c)
            i++
        }
        // The last cell is always added, so `|a|b|` yields two cells and `a|` yields one.
        cells.add(cell.toString().trim())
        return cells
    }

    private fun isDelimiterCell(cell: String): Boolean = DELIMITER_CELL.matches(cell.trim())

    /**
     * `:-:` centers, `--:` right-aligns, and `:--` or `---` align left.
     */
    private fun delimiterAlign(cell: String): RichAlign {
        val trimmed = cell.trim()
        val left = trimmed.startsWith(":")
        val right = trimmed.endsWith(":")
        return when {
            left && right -> RichAlign.Center
            right -> RichAlign.Right
            else -> RichAlign.Left
        }
    }
}
