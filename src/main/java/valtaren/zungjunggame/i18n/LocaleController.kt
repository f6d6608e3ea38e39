package valtaren.zungjunggame.i18n

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.files.FileHandle
import valtaren.zungjunggame.render.fonts.Fonts
import valtaren.zungjunggame.render.reference.ReferenceCatalog
import valtaren.zungjunggame.state.StateSlot
import java.io.File

/**
 * Wires [AppLocale], the persisted locale slot, [L10n] bundles, [Fonts], [ReferenceCatalog] and [LanguagePack]
 * together, and announces every applied locale on [LocaleBus].
 */
object LocaleController {

  @Volatile private var localeSlot: StateSlot<AppLocale>? = null

  /** Pending "pack opened" listener; cleared once the pack opens or a newer request supersedes it. */
  private var pendingListener: ((tag: String) -> Unit)? = null

  /** Currently applied locale. */
  @Volatile var current: AppLocale = AppLocale.DEFAULT
    private set

  /**
   * Apply the initial locale.
   *
   * @param localeSlot Slot the locale is persisted in; its value is used when [locale] is null.
   * @param locale Explicit locale (bypasses slot resolution).
   * @param bundleBase Base override for [L10n.bootstrap]; normally null.
   */
  fun bootstrap(
    localeSlot: StateSlot<AppLocale>? = null,
    locale: AppLocale? = null,
    bundleBase: FileHandle? = null,
  ) {
    this.localeSlot = localeSlot
    // An explicit locale takes precedence over the slot; requireValue is reached only when locale
    // is null and a slot was given.
    val initial = locale ?: localeSlot?.requireValue() ?: AppLocale.DEFAULT
    apply(initial, persist = false, overrideBundle = bundleBase, awaitPack = false)
  }

  /**
   * Switch UI to [locale] and persist it. If its language pack is not open yet, the switch happens once
   * the pack has opened. Re-applying the already applied locale only drops a pending switch.
   */
  fun setLocale(locale: AppLocale) {
    // The ready check keeps a first call before bootstrap from being skipped just because current
    // still holds the default.
    if (locale == current && L10n.isReady()) {
      cancelPending()
      return
    }
    apply(locale, persist = true, overrideBundle = null, awaitPack = true)
  }

  /** Native endonym for UI chrome. */
  fun endonym(locale: AppLocale): String = locale.endonym

  /** Language button label: endonym for [current]. */
  fun languageMenuLabel(): String = endonym(current)

  // Tests

  fun resetForTests() {
    cancelPending()
    localeSlot = null
    current = AppLocale.DEFAULT
    L10n.resetForTests()
    LanguagePack.resetForTests()
    LocaleBus.clearListeners()
    ReferenceCatalog.configure(localeTag = "en-US")
  }

  private fun apply(
    locale: AppLocale,
    persist: Boolean,
    overrideBundle: FileHandle?,
    awaitPack: Boolean,
  ) {
    // Latest request always "wins" — drop an older pending one.
    cancelPending()

    // An override bundle, or a pack that is already open, applies at once; otherwise the switch
    // waits for the pack's opened event.
    if (awaitPack && overrideBundle == null && !LanguagePack.isOpen(locale.tag)) {
      val listener: (String) -> Unit = { opened ->
        if (opened == locale.tag) {
          // The listener unregisters itself before finishing, so a repeated opened event for the
          // same tag cannot apply the locale twice.
          val self = pendingListener
          pendingListener = null
          if (self != null) LanguagePack.removeOpenedListener(self)
          finish(locale, persist, null)
        }
      }
      pendingListener = listener
      LanguagePack.addOpenedListener(listener)
      // ensure is called after the listener is registered, so an open event fired during ensure
      // still finds it.
      LanguagePack.ensure(locale.tag)
      return
    }

    finish(locale, persist, overrideBundle)
  }

  private fun cancelPending() {
    val l = pendingListener
    if (l != null) LanguagePack.removeOpenedListener(l)
    pendingListener = null
  }

  private fun finish(locale: AppLocale, persist: Boolean, overrideBundle: FileHandle?) {
    val t0 = System.nanoTime()
    // current is set before bundles and fonts so that code reacting to the switch already sees the
    // new value.
    current = locale
    // An override bundle always forces a full bootstrap, even when L10n is already ready.
    if (overrideBundle == null && L10n.isReady()) {
      L10n.setLocale(locale.javaLocale)
    } else {
      L10n.bootstrap(locale.javaLocale, overrideBundle)
    }
    try {
      // Without a Gdx context (headless) fonts are skipped; failures here must not stop the switch.
      if (Gdx.app != null) Fonts.applyLocale(locale)
    } catch (_: Throwable) {
    }
    val refTag = resolveReferenceLocaleTag(locale.tag)
    ReferenceCatalog.setLocale(refTag)
    // Persisting happens only for user switches; bootstrap passes false so the stored value is not
    // rewritten on startup.
    if (persist) localeSlot?.set(locale)

    // Listeners are notified last, after bundles, fonts and reference catalog all reflect the new
    // locale.
    LocaleBus.fire(locale)

    Gdx.app?.log(
      "Locale",
      "locale=${locale.tag} reference=$refTag pack=${LanguagePack.openTag ?: "none"} " +
        "ms=${(System.nanoTime() - t0) / 1_000_000L}",
    )
  }

  /**
   * Which `reference/<tag>/` the reference catalog should open for [tag]: exact, language-only,
   * otherwise en-US.
   */
  fun resolveReferenceLocaleTag(tag: String): String {
    if (referencePackExists(tag)) return tag
    val lang = tag.substringBefore('-')
    // For "pt-BR" this tries "pt"; a tag without a dash gives lang == tag and skips the repeated
    // probe.
    if (lang.isNotEmpty() && lang != tag && referencePackExists(lang)) return lang
    return "en-US"
  }

  // Uses the pack index when present; otherwise probes the assets through Gdx or, without Gdx, the file system.
  private fun referencePackExists(tag: String): Boolean {
    val fromIndex = LanguagePack.availableTags()
    // A non-empty index is authoritative: a tag missing from it is rejected without probing files.
    if (fromIndex.isNotEmpty()) return tag in fromIndex
    return try {
      val path = "reference/$tag/about.md"
      if (Gdx.app != null && Gdx.files != null) {
        Gdx.files.internal(path).exists()
      } else {
        // Both the working directory and its parent are probed, covering runs from the project
        // root or a module directory.
        val cwd = File(".").canonicalFile
        val candidates =
          listOf(
            File(cwd, "assets/$path"),
            File(cwd.parentFile, "assets/$path"),
          )
        candidates.any { it.isFile }
      }
    } catch (_: Exception) { false }
  }
}
