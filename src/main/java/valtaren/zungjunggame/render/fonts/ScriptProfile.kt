package valtaren.zungjunggame.render.fonts

import valtaren.zungjunggame.i18n.AppLocale

/**
 * 언어 태그별 문자 체계 프로필.
 *
 * [LatinCyrillic] = CJK 가 아닌 언어
 * [Hans] = 간체 중국어 (zh, zh-CN 등)
 * [Hant] = 번체 중국어 (zh-Hant / zh-TW / zh-HK / zh-MO)
 * [Jpan] = 일본어 (ja)
 */
enum class ScriptProfile {
    LatinCyrillic,
    Hans,
    Hant,
    Jpan;

    /** [LatinCyrillic] 을 제외한 모든 프로필에서 true. */
    val primaryIsCjk: Boolean get() = this != LatinCyrillic

    companion object {
        /** [AppLocale.tag] 로 [forTag] 를 호출한다. */
        fun forLocale(locale: AppLocale): ScriptProfile = forTag(locale.tag)

        fun forTag(tag: String): ScriptProfile {
            val t = tag.trim()
            // "zh-Hant-TW" gives region "hant-tw"; its subtags are checked one by one, script first.
            val lang = t.substringBefore('-').lowercase()
            // Without a '-' the region is empty, so plain "zh" maps to Hans.
            val region = t.substringAfter('-', "").lowercase()
            val subtags = region.split('-')
            return when (lang) {
                "zh" -> when {
                    "hant" in subtags -> Hant
                    "hans" in subtags -> Hans
                    subtags.any { it == "tw" || it == "hk" || it == "mo" } -> Hant
                    else -> Hans
                }
                "ja" -> Jpan
                else -> LatinCyrillic
            }
        }
    }
}
