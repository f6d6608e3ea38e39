package valtaren.zungjunggame.render.fonts

/**
 * 다국어 word-aware 줄바꿈.
 *
 * 라틴 계열 글자는 단어 단위로, CJK 글자 (한자 / 한글 / 가나) 는 한 글자 단위로
 * 토큰을 나눈다. 줄 시작에 올 수 없는 부호는 앞 토큰에, 줄 끝에 올 수 없는
 * 부호는 뒤 토큰에 붙인다.
 *
 * 규칙:
 *  - 공백 run 은 공백 토큰 하나.
 *  - CJK 글자는 한 글자 = 한 토큰.
 *  - 그 외 글자는 공백 / 부호 / CJK 글자를 만날 때까지 한 토큰.
 *  - 하이픈 뒤에 글자가 이어지면 하이픈까지에서 토큰을 끊는다.
 */
object LineBreaker {
    /** 줄 **시작**에 오면 안 되는 문장부호 / 작은 가나 / 장음. */
    fun isNoLineStart(c: Char): Boolean = when (c) {
        '!', '%', ')', ',', '.', ':', ';', '>', '?', ']', '}',
        '\u00B7', '\u2013', '\u2014', '\u2019', '\u201D', '\u2025', '\u2026',
        '、', '。', '〉', '》', '」', '』', '】', '〕',
        // 히라가나 작은 글자
        'ぁ', 'ぃ', 'ぅ', 'ぇ', 'ぉ', 'っ', 'ゃ', 'ゅ', 'ょ', 'ゎ', 'ゕ', 'ゖ',
        // 가타카나 작은 글자 / 중점 / 장음
        'ァ', 'ィ', 'ゥ', 'ェ', 'ォ', 'ッ', 'ャ', 'ュ', 'ョ', 'ヮ', 'ヵ', 'ヶ', '・', 'ー',
        // 전각 부호
        '！', '）', '，', '．', '：', '；', '？', '］', '｝', '\uFF5E' -> true
        // 가타카나 음성 확장 (작은 가타카나)
        in '\u31F0'..'\u31FF' -> true
        else -> false
    }

    /** 줄 **끝**에 오면 안 되는 부호 (여는 괄호/따옴표/통화기호). */
    fun isNoLineEnd(c: Char): Boolean = when (c) {
        '(', '[', '{', '<', '$', '\u00A3', '\u00A5', '\u2018', '\u201C',
        '（', '［', '｛', '〈', '《', '「', '『', '【', '〔',
        '\u20A9', '\u20AC', '\uFFE5' -> true
        else -> false
    }

    /** 한 글자 단위로 줄을 나눌 수 있는 한자/한글/가나/주음 글자인지. */
    fun isCjk(c: Char): Boolean {
        // Works on single UTF-16 units, so characters outside the BMP never match any range here.
        val code = c.code
        return when {
            code in 0x4E00..0x9FFF -> true // CJK Unified Ideographs
            code in 0x3400..0x4DBF -> true // CJK Ext A
            code in 0xF900..0xFAFF -> true // CJK Compatibility Ideographs
            code in 0x3040..0x30FF -> true // Hiragana + Katakana
            code in 0x31F0..0x31FF -> true // Katakana Phonetic Ext
            code in 0x3100..0x312F -> true // Bopomofo
            code in 0xAC00..0xD7AF -> true // Hangul Syllables
            code in 0x1100..0x11FF -> true // Hangul Jamo
            code in 0x3130..0x318F -> true // Hangul Compatibility Jamo
            code in 0x31A0..0x31BF -> true // Bopomofo Ext
            code in 0x2E80..0x2EFF -> true // CJK Radicals Supplement
            code in 0x2F00..0x2FDF -> true // Kangxi Radicals
            // These marks sit outside the ranges above yet still break like ideographs.
            code == 0x3005 -> true // 々 (ideographic iteration mark)
            code == 0x3007 -> true // 〇 (ideographic number zero)
            code in 0x3021..0x3029 -> true // Hangzhou numerals
            else -> false
        }
    }

    /**
     * 텍스트를 줄바꿈 후보 토큰 목록으로 나눈다. 공백 run 은 `" "` 토큰 하나가 된다.
     */
    fun tokenize(text: String): List<String> {
        if (text.isEmpty()) return emptyList()
        val out = ArrayList<String>()
        var i = 0
        val len = text.length
        while (i < len) {
            val c = text[i]
            // 연속 공백 → 공백 토큰 하나
            if (c.isWhitespace()) {
                // A run of any whitespace, including tabs, collapses to a single " " token, so
                // original spacing is lost.
                while (i < len && text[i].isWhitespace()) i++
                out.add(" ")
                continue
            }
            // Opening marks are consumed first so they stay glued to the following character, e.g.
            // "「漢" is one token.
            val start = i
            // 줄 끝에 올 수 없는 부호 run 은 뒤 글자와 한 토큰으로 묶는다
            while (i < len && isNoLineEnd(text[i])) i++

            if (i < len && isCjk(text[i])) {
                // CJK 글자는 한 글자 = 한 토큰
                val reserve = if (text[i].isHighSurrogate() && i + 1 < len
                    && text[i + 1].isLowSurrogate()) 2 else 1
                // Since isCjk only matches BMP chars, reserve is 2 only if a surrogate ever
                // matches.
                i += reserve
            } else if (i < len && !isNoLineStart(text[i])) {
                // 그 외 글자는 공백 / 부호 / CJK 글자를 만날 때까지 한 단어
                while (i < len) {
                    val ch = text[i]
                    if (ch.isWhitespace() || isNoLineEnd(ch)
                        || isNoLineStart(ch) || isCjk(ch)) break
                    if (ch.isHighSurrogate() && i + 1 < len
                        && text[i + 1].isLowSurrogate()) {
                        i += 2
                    } else {
                        i++
                        // 하이픈 뒤에 이어지는 글자가 있으면 하이픈까지에서 끊는다
                        if (ch == '-' && i < len && !text[i].isWhitespace()
                            && !isNoLineStart(text[i])) {
                            // "well-known" yields "well-" then "known"; a hyphen before a space or
                            // closing mark stays in the word.
                            break
                        }
                    }
                }
            } else if (i < len) {
                // Reached for a lone no-line-start char at token start; it is consumed so progress
                // is made.
                i++
            }
            // 줄 시작에 올 수 없는 부호는 현재 토큰에 붙인다
            while (i < len && isNoLineStart(text[i])) i++
            if (i > start) {
                out.add(text.substring(start, i))
            } else {
                // 진전이 없으면 한 글자를 토큰으로 떼어 낸다
                out.add(text.substring(i, i + 1))
                i++
            }
        }
        return out
    }

    /**
     * 텍스트를 폭 [maxWidth] 안에서 word-aware 하게 줄바꿈해 `\n` 을 끼워 넣는다.
     * 기존 `\n` 은 유지하고, 각 줄은 [tokenize] 결과를 [measure] 로 잰 폭으로 채운다.
     * 줄 처음의 공백 토큰은 버린다.
     *
     * @return 줄바꿈된 텍스트. 빈 텍스트나 [maxWidth] <= 0 이면 원본 그대로.
     */
    fun wrap(text: String, maxWidth: Float, measure: (String) -> Float): String {
        if (text.isEmpty() || maxWidth <= 0f) return text
        // Existing newlines are kept as hard breaks; each paragraph starts at width zero.
        val paragraphs = text.split('\n')
        val sb = StringBuilder(text.length + 16)
        paragraphs.forEachIndexed { pi, para ->
            if (pi > 0) sb.append('\n')
            // Empty paragraphs keep their newline from the append above.
            if (para.isEmpty()) return@forEachIndexed
            val tokens = tokenize(para)
            var lineWidth = 0f
            var lineHasOnlySpace = true
            tokens.forEach { tok ->
                val isSpace = (tok == " " || tok.isBlank())
                val w = measure(tok)
                // A token wider than maxWidth on an empty line is still placed, so one line may
                // overflow.
                if (!lineHasOnlySpace && lineWidth + w > maxWidth && !isSpace) {
                    // 폭을 넘으면 공백이 아닌 토큰 앞에서 줄을 바꾼다
                    sb.append('\n')
                    lineWidth = 0f
                    lineHasOnlySpace = true
                }
                // Spaces are measured but dropped at line start, including after a break just
                // inserted.
                if (isSpace && lineHasOnlySpace) {
                    // 줄 처음 공백은 버린다
                    return@forEach
                }
                sb.append(tok)
                // A trailing space counts toward width, so the next word may break a little early.
                lineWidth += w
                lineHasOnlySpace = false
            }
        }
        return sb.toString()
    }
}
