package valtaren.zungjunggame.render.ui

/**
 * Universal text-edit model for one overlay text field.
 *
 * - [caret] is always clamped to 0..text.length; [moveLeft]/[moveRight]/backspace move exactly
 *   one UTF-16 unit.
 * - Selection is always real: [selectionStart]/[selectionEnd] derive from anchor+caret, so the
 *   marked range is the exact [substring] between them.
 *
 * Touch and keyboard both feed the same typed edit commands (insert/replace/backspace/caret
 * moves), so editing logic lives in one place. Whitespace policy is per field.
 */
class OverlayTextBuffer(
    val maxLength: Int,
    /** Whether whitespace characters are filtered on insert. */
    val rejectWhitespace: Boolean = false,
) {
    /** Buffer content. */
    var text: String = ""
        private set

    /** Selection anchor; null = no selection (collapsed caret). */
    var selectionAnchor: Int? = null
        private set

    /** Clamped caret position, 0..text.length. */
    var caret: Int = 0
        private set

    /**
     * Optional veto the owner installs so an edit can be REJECTED (text kept as-is). Called with
     * the current text and the would-be resulting text; return false to refuse the edit. Default
     * accepts everything.
     */
    var acceptEdit: (String, String) -> Boolean = { _, _ -> true }

    /**
     * An anchor equal to the caret counts as no selection.
     */
    val hasSelection: Boolean get() = selectionAnchor != null && selectionAnchor != caret

    val selectionStart: Int get() = selectionAnchor?.let { minOf(it, caret) } ?: caret
    val selectionEnd: Int get() = selectionAnchor?.let { maxOf(it, caret) } ?: caret

    /** Exact selected substring (may be empty when collapsed). */
    val selectedText: String get() = if (hasSelection) text.substring(selectionStart, selectionEnd) else ""

    // --- Wholesale replacement ------------------------------------------------------------

    /** Replace all content, truncated to [maxLength], caret at end, no selection. */
    fun replaceAll(value: String) {
        // The buffer is cleared first so the selection collapses to 0..0. That lets insert use the
        // full maxLength and bypass the old content. Filtering and the veto still apply to value.
        text = ""; caret = 0; selectionAnchor = null
        insert(value)
    }

    /**
     * Set [value] as the content verbatim (no [maxLength] truncation, no filtering, no veto),
     * caret at end, no selection.
     */
    fun setExact(value: String) {
        // Unlike replaceAll, this can exceed maxLength or hold control chars; later inserts then
        // find room of 0.
        text = value; caret = value.length; selectionAnchor = null
    }

    // --- Insert / delete ------------------------------------------------------------------

    /** Type one char: filtered per policy, replaces the selection, truncates to capacity. */
    fun typeChar(ch: Char) {
        if (!isInsertable(ch)) return
        insert(ch.toString())
    }

    /**
     * Insert [raw] (filtered per policy) replacing any selection, truncated so the result fits
     * [maxLength] (keeping the head). Caret lands after the inserted text.
     */
    fun insert(raw: String) {
        val clean = filterInsert(raw)
        if (clean.isEmpty()) return
        val start = selectionStart
        val end = selectionEnd
        val before = text.substring(0, start)
        val after = text.substring(end)
        // Room excludes the selected range because the insert replaces it. For example, with
        // maxLength 10, 3 chars before and 4 after, room is 3, and a 5-char paste keeps only its
        // first 3 chars.
        val room = (maxLength - before.length - after.length).coerceAtLeast(0)
        val fitted = if (clean.length <= room) clean else clean.substring(0, room)
        if (fitted.isEmpty()) return // no room left — reject the whole edit.
        // Shorten the fitted tail until [acceptEdit] allows it; if nothing is accepted, the edit
        // is rejected and the text is kept as-is.
        val accepted = longestAccepted(text, before, fitted, after) ?: return
        text = before + accepted + after
        caret = before.length + accepted.length
        selectionAnchor = null
    }

    /** Longest prefix of [fitted] (whole, then shorter) that [acceptEdit] allows, or null. */
    private fun longestAccepted(current: String, before: String, fitted: String, after: String): String? {
        var cand = fitted
        while (cand.isNotEmpty()) {
            // The veto sees the whole resulting text, not just the inserted piece. Each retry
            // shortens only the inserted part; before and after stay fixed.
            if (acceptEdit(current, before + cand + after)) return cand
            cand = dropLastCodePoint(cand)
        }
        return null
    }

    /**
     * Drop the last code point from [s] (a trailing surrogate pair counts as one), so a pair is
     * never split. Empty in → empty out.
     */
    private fun dropLastCodePoint(s: String): String {
        if (s.isEmpty()) return s
        val last = s.length - 1
        // A low surrogate preceded by a high surrogate is one code point, so both units are
        // dropped together. A lone trailing surrogate is dropped by itself.
        val start = if (last > 0 && s[last].isLowSurrogate() && s[last - 1].isHighSurrogate()) last - 1 else last
        return s.substring(0, start)
    }

    /** Backspace: delete selection, else one char left of the caret. */
    fun backspace() {
        if (hasSelection) { deleteSelection(); return }
        if (caret <= 0) return
        text = text.removeRange(caret - 1, caret)
        caret -= 1
    }

    /** Forward delete: delete selection, else one char right of the caret. */
    fun deleteForward() {
        if (hasSelection) { deleteSelection(); return }
        if (caret >= text.length) return
        // The caret stays put because the following text shifts left into it.
        text = text.removeRange(caret, caret + 1)
    }

    /** Delete the word before the caret (selection → its range). Ctrl+Backspace. */
    fun deletePrevWord() {
        if (hasSelection) { deleteSelection(); return }
        val target = prevWordIndex(text, caret)
        if (target >= caret) return
        text = text.removeRange(target, caret)
        caret = target
    }

    // --- Caret motion (universal; selection only when [extend]) ---------------------------

    fun moveLeft(extend: Boolean) {
        // Without extend, an existing selection collapses to its left edge instead of moving one
        // further.
        if (!extend && hasSelection) { caret = selectionStart; selectionAnchor = null; return }
        setCaret(caret - 1, extend)
    }

    fun moveRight(extend: Boolean) {
        // Without extend, an existing selection collapses to its right edge instead of moving one
        // further.
        if (!extend && hasSelection) { caret = selectionEnd; selectionAnchor = null; return }
        setCaret(caret + 1, extend)
    }

    fun moveHome(extend: Boolean) = setCaret(0, extend)
    fun moveEnd(extend: Boolean) = setCaret(text.length, extend)

    fun movePrevWord(extend: Boolean) = setCaret(prevWordIndex(text, caret), extend)
    fun moveNextWord(extend: Boolean) = setCaret(nextWordIndex(text, caret), extend)

    fun selectAll() {
        // An empty text gets no anchor, because an anchor of 0 with caret 0 would be a collapsed
        // selection.
        if (text.isEmpty()) { caret = 0; selectionAnchor = null; return }
        selectionAnchor = 0
        caret = text.length
    }

    fun setCaret(index: Int, extend: Boolean) {
        val clamped = index.coerceIn(0, text.length)
        if (extend) {
            // The anchor is set only when no selection exists, so repeated extending moves keep
            // the original anchor fixed.
            if (selectionAnchor == null) selectionAnchor = caret
        } else {
            selectionAnchor = null
        }
        caret = clamped
        // An anchor equal to the caret would leave hasSelection false anyway. Clearing it keeps
        // selectionAnchor null exactly when nothing is selected.
        if (selectionAnchor == caret) selectionAnchor = null // collapsed selection is no selection.
    }

    // --- Clipboard payloads ---------------------------------------------------------------

    /** Removes the selection and returns its text for cut (empty when no selection). */
    fun cutText(): String {
        if (!hasSelection) return ""
        val selected = selectedText
        deleteSelection()
        return selected
    }

    /** Paste [raw]: cut to the first line, then insert through the normal filter/capacity path. */
    fun paste(raw: String) = insert(firstLine(raw))

    private fun deleteSelection() {
        val s = selectionStart
        val e = selectionEnd
        // Equal bounds mean nothing is selected, so only the anchor is cleared and the text is
        // untouched.
        if (s == e) { selectionAnchor = null; return }
        text = text.removeRange(s, e)
        caret = s
        selectionAnchor = null
    }

    private fun filterInsert(s: String): String {
        if (s.isEmpty()) return ""
        val sb = StringBuilder(s.length)
        for (c in s) if (isInsertable(c)) sb.append(c)
        return sb.toString()
    }

    private fun isInsertable(c: Char): Boolean {
        // Every char below space is rejected, including tab and newline, even when
        // rejectWhitespace is false. So multi-line input can never enter through typing or insert.
        if (c < ' ' || c == '\u007F') return false
        return !rejectWhitespace || !c.isWhitespace()
    }

    companion object {
        /**
         * Cut a pasted string to its first line by dropping the FIRST newline and everything
         * after, regardless of kind — "a\ndef" becomes "a", not "adef".
         */
        fun firstLine(raw: String): String {
            // Both \n and \r end the line, so "a\r\nb" becomes "a". A string starting with a
            // newline yields "", which insert then ignores.
            val i = raw.indexOfFirst { it == '\n' || it == '\r' }
            return if (i < 0) raw else raw.substring(0, i)
        }

        /**
         * Word motion: skip spaces, then one class run (word chars = letters/digits/_; other
         * non-space symbols are their own run). Returns the target caret index.
         */
        fun prevWordIndex(text: String, caret: Int): Int {
            var i = caret.coerceIn(0, text.length)
            if (i == 0) return 0
            // Trailing spaces are skipped first, then one class run. For example, "foo bar  " with
            // caret 9 gives 4, and "a.b" with caret 3 gives 2.
            while (i > 0 && charClass(text[i - 1]) == CharClass.Space) i--
            if (i == 0) return 0
            val cls = charClass(text[i - 1])
            while (i > 0 && charClass(text[i - 1]) == cls) i--
            return i
        }

        fun nextWordIndex(text: String, caret: Int): Int {
            var i = caret.coerceIn(0, text.length)
            if (i >= text.length) return text.length
            val cls = charClass(text[i])
            // The class run is skipped first, then the spaces after it, so the caret lands at the
            // next word's start. For example, "foo  bar" from 0 gives 5.
            while (i < text.length && charClass(text[i]) == cls) i++
            while (i < text.length && charClass(text[i]) == CharClass.Space) i++
            return i
        }

        private enum class CharClass { Space, Word, Other }

        private fun charClass(c: Char): CharClass = when {
            // Whitespace is tested first, so any whitespace char is always Space, never Word or
            // Other.
            c.isWhitespace() -> CharClass.Space
            c.isLetterOrDigit() || c == '_' -> CharClass.Word
            else -> CharClass.Other
        }
    }
}
