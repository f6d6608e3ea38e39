/*
 * Enumerates the selectable UI languages, each pairing a tag with a java.util.Locale and its
 * own-language display name, and resolves incoming tags or locales to an entry. Tag lookups go
 * through matchOne, which first tries a whole-tag match in hyphen or underscore form. It then
 * falls back to the first entry that shares the language subtag, and finally to English. Locale
 * lookups need exact Locale equality.
 */
package valtaren.zungjunggame.i18n

import valtaren.zungjunggame.render.fonts.ScriptProfile
import java.util.Locale

/**
 * 現在アプリで UI 言語として選べる言語。言語タグ／[Locale] → [AppLocale] の対応はここに集約する。
 */
enum class AppLocale(val tag: String, val javaLocale: Locale, val endonym: String) {
    /**
     * Locale.US equals Locale("en","US"), so fromJavaLocale maps it here, while other English
     * locales such as en-GB resolve to no entry.
     */
    English("en-US", Locale.US, "English"),
    German("de",     Locale("de"),     "Deutsch"),
    Spanish("es",    Locale("es"),     "Español"),
    French("fr",     Locale("fr"),     "Français"),
    Italian("it",    Locale("it"),     "Italiano"),
    Hungarian("hu",  Locale("hu"),     "Magyar"),
    Dutch("nl",      Locale("nl"),     "Nederlands"),
    Polish("pl",     Locale("pl"),     "Polski"),
    Portuguese("pt", Locale("pt"),     "Português"),
    Serbian("sr",    Locale("sr"),     "Srpski"),
    Finnish("fi",    Locale("fi"),     "Suomi"),
    Turkish("tr",    Locale("tr"),     "Türkçe"),
    Greek("el",      Locale("el"),     "Ελληνικά"),
    Russian("ru",    Locale("ru"),     "Русский"),
    Ukrainian("uk",  Locale("uk"),     "Українська"),
    Japanese("ja",   Locale("ja"),     "日本語"),
    /**
     * The only entry with a region besides English, so a bare "zh" or any other zh region (for
     * example zh-CN) reaches this entry through the language fallback.
     */
    ChineseTraditionalHK("zh-HK", Locale("zh", "HK"), "繁體中文（香港）");

    /** 言語別のスクリプト／ラベルフォント構成（[ScriptProfile]）。[ScriptProfile.forLocale] へ委譲する。 */
    val scriptProfile: ScriptProfile
        get() = ScriptProfile.forLocale(this)

    companion object {
        const val DEFAULT_TAG: String = "en-US"
        val DEFAULT: AppLocale = English

        /**
         * [tags] を優先順にこの enum に照合して最初に成立するものを返す。タグの完全一致を優先し、
         * 一致しなければ言語一致へフォールバック（例: `pt-BR` → [Portuguese]、`tr-TR` → [Turkish]、
         * `zh-CN` → [ChineseTraditionalHK]）。いずれも一致しなければ [DEFAULT] に落とす。
         */
        fun match(tags: List<String>): AppLocale =
            tags.firstNotNullOfOrNull { matchOne(it) } ?: DEFAULT

        /** 単一タグを解決する。タグ一致、次に言語一致を試し、どの enum にも合わなければ [DEFAULT]。 */
        fun fromTag(tag: String?): AppLocale = matchOne(tag) ?: DEFAULT

        /**
         * `java.util.Locale` → 小文字の言語と大文字の地域を `-` でつないだタグを返す（地域が空なら言語のみ）。
         * null・言語が空・`und` の場合は空文字。
         */
        fun localeTag(locale: Locale?): String {
            if (locale == null) return ""
            val language = locale.language.trim().lowercase()
            if (language.isEmpty() || language == "und") return ""
            // Example: Locale("zh","HK") yields "zh-HK" and Locale("de") yields "de".
            return if (locale.country.trim().isNotEmpty()) {
                "${language}-${locale.country.trim().uppercase()}"
            } else {
                language
            }
        }

        private fun matchOne(tag: String?): AppLocale? {
            if (tag.isNullOrBlank()) return null
            val t = tag.trim()
            // The first match in declaration order wins, and the underscore variant lets an input
            // such as "zh_HK" match the "zh-HK" tag exactly.
            AppLocale.entries.firstOrNull {
                it.tag.equals(t, ignoreCase = true) || it.tag.replace('-', '_').equals(t, ignoreCase = true)
            }?.let { return it }
            // Cuts at the first hyphen or underscore, so "pt-BR" becomes "pt" and maps to
            // Portuguese; a bare "en" reaches English only here, because its tag is "en-US".
            val lang = t.substringBefore('-').substringBefore('_').lowercase()
            // A tag that starts with a separator, such as "-x", leaves nothing to compare and
            // resolves to no entry.
            if (lang.isEmpty()) return null
            return AppLocale.entries.firstOrNull { it.javaLocale.language.equals(lang, ignoreCase = true) }
        }

        /** [Locale] から対応する enum を逆引きする。 */
        fun fromJavaLocale(locale: Locale?): AppLocale? =
            locale?.let { loc -> AppLocale.entries.firstOrNull { it.javaLocale == loc } }
    }
}
