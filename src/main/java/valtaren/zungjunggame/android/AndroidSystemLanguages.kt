package valtaren.zungjunggame.android

import android.content.res.Configuration
import valtaren.zungjunggame.i18n.AppLocale

/** 설정의 `LocaleList`에서 선호 언어 태그를 순서대로 읽고 빈 태그는 뺀다. */
object AndroidSystemLanguages {
    @JvmStatic
    fun preferredTags(configuration: Configuration): List<String> {
        val list = configuration.locales
        // Tags AppLocale cannot turn into a non-empty string are dropped; the order of preference
        // is kept.
        return (0 until list.size()).map { list[it] }.map { AppLocale.localeTag(it) }.filter { it.isNotEmpty() }
    }
}
