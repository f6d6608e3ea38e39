/*
 * Loads a libGDX I18NBundle for the active Locale and answers string lookups from it, returning
 * the key itself whenever no bundle or entry is available. bootstrap records an optional override
 * base and calls setLocale. setLocale resolves the base file (override, then language pack, then
 * the default i18n/ui path) and swaps the shared bundle. get with an explicit Locale instead
 * reuses the active bundle or builds and caches a per-locale one. Missing keys are logged once per
 * locale and key.
 */
package valtaren.zungjunggame.i18n

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.files.FileHandle
import com.badlogic.gdx.utils.I18NBundle
import java.io.File
import java.util.HashMap
import java.util.Locale
import java.util.MissingResourceException
import java.util.concurrent.ConcurrentHashMap

/**
 * [I18NBundle] を包む薄いファサード。文字列は `i18n/ui_<locale>.properties` 由来。
 * [bootstrap] / [setLocale] で bundle をロードし、[get] / [format] はその bundle へ委譲する。
 * [reportedMisses] は同一キーの missing ログを 1 回に留める。
 */
object L10n {
    @Volatile
    private var baseHandle: FileHandle? = null

    @Volatile
    private var bundle: I18NBundle? = null

    @Volatile
    private var locale: Locale = Locale.US

    /**
     * Holds the auxiliary bundles built by findBundle and is emptied only by bootstrap and
     * resetForTests; a failed creation is not stored, so it is retried on the next lookup.
     */
    private val perLocaleBundles = HashMap<Locale, I18NBundle>()
    /**
     * Entries look like "ja/menu.title", so the same key missing in two locales is reported twice.
     */
    private val reportedMisses = ConcurrentHashMap.newKeySet<String>()

    /** 起動中の [get] / [format] 用 bundle を保持している（= 文言ロード済み）か。判定用。 */
    fun isReady(): Boolean = bundle != null

    /**
     * Falls back to English when the active Locale equals no entry exactly, for example
     * Locale("en","GB").
     */
    val currentLocale: AppLocale
        get() = AppLocale.fromJavaLocale(locale) ?: AppLocale.DEFAULT

    fun bootstrap(locale: Locale = Locale.US, base: FileHandle? = null) {
        baseHandle = base
        // Cached auxiliary bundles were built from the previous base, so they are dropped before
        // reloading.
        perLocaleBundles.clear()
        setLocale(locale)
    }

    fun setLocale(locale: Locale) {
        // The locale is recorded before loading, so it changes even if no bundle can be created.
        this.locale = locale
        val handle = resolveBase(locale)
        if (handle == null) {
            // With no base, get and format fall back to returning keys unchanged.
            bundle = null
            Gdx.app?.log("LangPack", "bundle locale=${localeLabel(locale)} source=none state=notReady")
            return
        }
        val t0 = System.nanoTime()
        val source = sourceName(locale)
        val created = try {
            I18NBundle.createBundle(handle, locale)
        } catch (t: Throwable) {
            Gdx.app?.log(
                "LangPack",
                "bundle:failed locale=${localeLabel(locale)} source=$source ${t.javaClass.simpleName}: ${t.message}",
            )
            // On failure the bundle that was loaded before, if any, is left in place.
            return
        }
        bundle = created
        Gdx.app?.log(
            "LangPack",
            "bundle locale=${localeLabel(locale)} source=$source " +
                "ms=${(System.nanoTime() - t0) / 1_000_000L}",
        )
    }

    operator fun get(key: String): String {
        // No bundle means strings are not loaded yet, so the key is returned without logging a
        // miss.
        val b = bundle ?: return key
        return try {
            b.get(key)
        } catch (e: MissingResourceException) {
            miss(key, locale)
        } catch (e: Exception) {
            miss(key, locale)
        }
    }

    /**
     * 指定 [locale] の文言を返す。現在の [locale] と一致すればキャッシュ済み [bundle] を流用する。
     * 一致しない locale は初回のみ `createBundle` してキャッシュする。bundle を用意できなければ key を返す。
     */
    fun get(key: String, locale: Locale): String {
        val b = findBundle(locale) ?: return key
        return try {
            b.get(key)
        } catch (e: MissingResourceException) {
            miss(key, locale)
        } catch (e: Exception) {
            miss(key, locale)
        }
    }

    private fun findBundle(locale: Locale): I18NBundle? {
        // The active bundle is reused only when the requested Locale equals the active one
        // exactly.
        bundle?.takeIf { locale == this.locale }?.let { return it }
        perLocaleBundles[locale]?.let { return it }
        val handle = resolveBase(locale) ?: return null
        val t0 = System.nanoTime()
        return try {
            I18NBundle.createBundle(handle, locale).also { b ->
                perLocaleBundles[locale] = b
                Gdx.app?.log(
                    "LangPack",
                    "bundle locale=${localeLabel(locale)} source=${sourceName(locale)} scope=aux " +
                        "ms=${(System.nanoTime() - t0) / 1_000_000L}",
                )
            }
        } catch (t: Throwable) {
            Gdx.app?.log(
                "LangPack",
                "bundle:failed locale=${localeLabel(locale)} ${t.javaClass.simpleName}: ${t.message}",
            )
            null
        }
    }

    /** ログ用の source ラベル。override base が指定されていれば常に優先する。 */
    private fun sourceName(locale: Locale): String {
        // Checked first because resolveBase also prefers the override.
        baseHandle?.let { return "override" }
        val tag = AppLocale.fromJavaLocale(locale)?.tag
        return if (tag != null && LanguagePack.isOpen(tag)) "pack" else "filesystem"
    }

    /** ログのロケールラベル。enum に解決できれば `"ja"` のような言語タグを、できなければ `Locale.toString()` を返す。 */
    private fun localeLabel(locale: Locale): String =
        AppLocale.fromJavaLocale(locale)?.tag ?: locale.toString()

    /**
     * [setLocale] と [findBundle] が使う bundle の base 解決。
     * 解決順: override base（[baseHandle]）→ [LanguagePack] のパック → デフォルトベース。
     */
    private fun resolveBase(locale: Locale): FileHandle? {
        baseHandle?.let { return it }
        packHandle(locale)?.let { return it }
        return resolveDefaultBase()
    }

    /**
     * パック由来の base [FileHandle]。[locale] を [AppLocale] に解決できない、
     * [LanguagePack.isOpen] が false、または [LanguagePack.bundleBytes] が null なら null。
     */
    private fun packHandle(locale: Locale): FileHandle? {
        val tag = AppLocale.fromJavaLocale(locale)?.tag ?: return null
        if (!LanguagePack.isOpen(tag)) return null
        val bytes = LanguagePack.bundleBytes() ?: return null
        return PackFileHandle(bytes)
    }

    /**
     * 引数がなければ [get] と同じ、あれば [I18NBundle.format] で整形した文言を返す。
     */
    fun format(key: String, vararg args: Any): String {
        val b = bundle ?: return key
        return try {
            // Without arguments the entry is returned raw, so format placeholders in it are not
            // processed.
            if (args.isEmpty()) b.get(key) else b.format(key, *args)
        } catch (e: MissingResourceException) {
            miss(key, locale)
        } catch (e: Exception) {
            miss(key, locale)
        }
    }

    private fun miss(key: String, locale: Locale): String {
        val tag = AppLocale.fromJavaLocale(locale)?.tag ?: locale.toString()
        // add returns false for a pair already seen, which limits logging to the first miss.
        if (reportedMisses.add("$tag/$key")) {
            Gdx.app?.error("LangPack", "missing key=$key locale=$tag source=${sourceName(locale)}")
        }
        return key
    }

    /**
     * Restores every field to its starting state, so tests start without a loaded bundle.
     */
    fun resetForTests() {
        bundle = null
        perLocaleBundles.clear()
        reportedMisses.clear()
        baseHandle = null
        locale = Locale.US
    }

    private const val DEFAULT_BASE_PATH = "i18n/ui"

    /** デフォルト base を返す。Gdx ランタイムがあれば internal ファイル、なければ assets をディスクから直接探す。 */
    private fun resolveDefaultBase(): FileHandle? {
        val app = Gdx.app
        // Gdx.files is used only when a running libGDX application exists; otherwise the path is
        // resolved against the disk.
        return if (app != null && Gdx.files != null) {
            Gdx.files.internal(DEFAULT_BASE_PATH)
        } else {
            val root = findAssetsRoot() ?: return null
            FileHandle(File(root, DEFAULT_BASE_PATH))
        }
    }

    /** カレントとその一つ上の `assets` から、`i18n/` ディレクトリを含む最初のものを返す。 */
    private fun findAssetsRoot(): File? {
        // Canonicalised so that parentFile resolves to the real parent directory.
        val cwd = File(".").canonicalFile
        return sequenceOf(
            File(cwd, "assets"),
            File(cwd.parentFile, "assets"),
            File(cwd, "../assets"),
        ).firstOrNull { File(it, "i18n").isDirectory }
    }
}
