/*
 * Checks alias length by two measures: an approximate grapheme count, where combining marks from a
 * fixed table join the preceding code point, and a column width, where wide ranges count double.
 * Edit checks compare the text before and after a change, and paste trimming removes code points
 * from the end until the edit check accepts the text.
 */
package valtaren.zungjunggame.net

object AliasPolicy {
    const val MIN_GRAPHEMES = 2
    const val MAX_GRAPHEMES = 16
    const val MAX_COLUMNS = 16
    const val STORED_GRAPHEMES = 24
    const val HOLD_LENGTH = 96

    fun withinLimits(name: String): Boolean =
        graphemeCount(name) <= MAX_GRAPHEMES && columnWidth(name) <= MAX_COLUMNS

    fun meetsMinimum(name: String): Boolean =
        graphemeCount(name) >= MIN_GRAPHEMES

    /**
     * Text that breaks the limits is still accepted when it is no longer and no wider than before,
     * so an alias that already exceeds them can still be shortened.
     */
    fun allowsEdit(before: String, after: String): Boolean {
        if (withinLimits(after)) return true
        return graphemeCount(after) <= graphemeCount(before)
            && columnWidth(after) <= columnWidth(before)
    }

    fun longestAccepted(
        before: String,
        prefix: String,
        incoming: String,
        suffix: String,
        allows: (String, String) -> Boolean = ::allowsEdit,
    ): String {
        var take = incoming
        // When before is short and prefix plus suffix are 14 ASCII characters, an incoming "abc"
        // is trimmed to "ab" (16 columns). If nothing fits, the result is an empty string.
        while (take.isNotEmpty() && !allows(before, prefix + take + suffix)) take = take.dropLastCodePoint()
        return take
    }

    /**
     * Each code point that is not a combining mark starts a grapheme. For example, "e" followed by
     * U+0301 counts as 1.
     */
    fun graphemeCount(text: String): Int {
        if (text.isEmpty()) return 0
        var count = 0; var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i); i += cp.charCount()
            count++
            while (i < text.length) {
                val next = text.codePointAt(i)
                if (!isGraphemeExtend(next)) break
                i += next.charCount()
            }
        }
        return count
    }

    /**
     * Control characters and combining marks add 0, wide code points add 2 and all others add 1.
     * For example, two Hangul syllables give 4.
     */
    fun columnWidth(text: String): Int {
        var width = 0; var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            width += columnOf(cp); i += cp.charCount()
        }
        return width
    }

    private fun columnOf(cp: Int): Int = when {
        cp < 0x20 || cp == 0x7F || isGraphemeExtend(cp) -> 0
        isWide(cp) -> 2
        else -> 1
    }

    // Code points that attach to the preceding grapheme instead of starting a new one.
    private fun isGraphemeExtend(cp: Int): Boolean = when (cp) {
        in 0x0300..0x036F,
        in 0x0483..0x0489,
        in 0x0591..0x05BD,
        0x05BF, in 0x05C1..0x05C2, in 0x05C4..0x05C5, 0x05C7,
        in 0x0610..0x061A,
        in 0x064B..0x065F,
        0x0670,
        in 0x06D6..0x06ED,
        in 0x0730..0x074A,
        in 0x07A6..0x07B0,
        in 0x07EB..0x07F3,
        0x3099, 0x309A,
        in 0x1AB0..0x1AFF,
        in 0x1DC0..0x1DFF,
        in 0x20D0..0x20FF,
        in 0xFE00..0xFE0F,
        in 0xFE20..0xFE2F,
        in 0x1F3FB..0x1F3FF,
        in 0xE0100..0xE01EF -> true
        else -> false
    }

    // Sorted inclusive [start, end] pairs of double-width code point ranges.
    private val WIDE_RANGES = intArrayOf(
        0x1100, 0x115F, 0x2329, 0x232A, 0x2E80, 0x303E, 0x3040, 0xA4CF, 0xAC00, 0xD7A3,
        0xF900, 0xFAFF, 0xFE10, 0xFE19, 0xFE30, 0xFE6F, 0xFF00, 0xFF60, 0xFFE0, 0xFFE6,
        0x1F300, 0x1F64F, 0x1F900, 0x1F9FF, 0x20000, 0x2FFFD, 0x30000, 0x3FFFD,
    )

    /**
     * Pair mid is stored at mid*2 and mid*2+1, so the search needs the table sorted and
     * non-overlapping.
     */
    private fun isWide(cp: Int): Boolean {
        var lo = 0; var hi = WIDE_RANGES.size / 2 - 1
        while (lo <= hi) {
            val mid = (lo + hi) ushr 1
            val start = WIDE_RANGES[mid * 2]; val end = WIDE_RANGES[mid * 2 + 1]
            when {
                cp < start -> hi = mid - 1
                cp > end -> lo = mid + 1
                else -> return true
            }
        }
        return false
    }

    private fun String.dropLastCodePoint(): String {
        if (isEmpty()) return this
        val last = length - 1
        // Removes both halves of a surrogate pair so a supplementary character is never split.
        val start = if (last > 0 && this[last].isLowSurrogate() && this[last - 1].isHighSurrogate()) last - 1 else last
        return substring(0, start)
    }

    private fun Int.charCount(): Int = if (this >= 0x10000) 2 else 1
}
