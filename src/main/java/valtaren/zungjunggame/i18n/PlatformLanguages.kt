package valtaren.zungjunggame.i18n

import java.util.Locale

/**
 * Preferred user language tags in priority order.
 * Default for JVM — one `Locale.getDefault()` tag; [provider] can be replaced.
 */
object PlatformLanguages {
  var provider: () -> List<String> = { defaultJvmTags() }

  /**
   * A throwing provider yields an empty list; blank entries are dropped after trimming, e.g. ["
   * en-US ", ""] gives ["en-US"].
   */
  fun preferredTags(): List<String> =
    runCatching { provider().map { it.trim() }.filter { it.isNotEmpty() } }.getOrElse { emptyList() }

  private fun defaultJvmTags(): List<String> {
    val tag = AppLocale.localeTag(Locale.getDefault())
    return if (tag.isEmpty()) emptyList() else listOf(tag)
  }
}
