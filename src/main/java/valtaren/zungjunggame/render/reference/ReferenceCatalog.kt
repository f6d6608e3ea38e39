package valtaren.zungjunggame.render.reference

import com.badlogic.gdx.utils.JsonReader
import valtaren.zungjunggame.i18n.AppLocale
import valtaren.zungjunggame.i18n.L10n
import valtaren.zungjunggame.i18n.LanguagePack
import valtaren.zungjunggame.render.ui.ListItem

/**
 * Reference content (rules pages + scoring sections).
 *
 * Page order, ids and files come from `reference/structure.json`.
 * User-facing titles and labels come **only** from [L10n]
 * (`reference.title`, `reference.page.<id>.title`, `reference.section.<id>.label`)
 * so each [AppLocale] shows its own language.
 *
 * A page body for the active locale is looked up in this order:
 * 1. the open [LanguagePack] for that locale,
 * 2. bundled assets `reference/<locale>/<file>`,
 * 3. the en-US fallback `reference/en-US/<file>`.
 *
 * Titles always stay locale-correct via L10n; only the body markup may fall back.
 * The active locale is an [AppLocale] tag string.
 */
object ReferenceCatalog {
    enum class Section(val id: String) {
        Rules("rules"),
        Scoring("scoring"),
    }

    data class Page(val id: String, val title: String, val markup: String, val file: String = "", val number: String? = null, val level: Int? = null)

    /**
     * What an in-page link resolves to, as a navigation target.
     * Returned by [resolveHref].
     */
    sealed interface LinkTarget {
        data class Page(val section: Section, val pageId: String) : LinkTarget
        data class SectionTarget(val section: Section) : LinkTarget
        data class External(val url: String) : LinkTarget
    }

    const val DEFAULT_LOCALE: String = ""

    /** Fixed id of the About/License page inside [Section.Rules]. */
    const val ABOUT_PAGE_ID: String = "about-license"

    /** Bundled asset layout: `reference/<pack-locale-tag>/<file>`. */
    private const val ASSET_ROOT = "reference"

    const val PACK_PROBE_FILE: String = "about.md"

    private data class StructurePage(
        val id: String,
        val file: String,
        val number: String?,
        val level: Int?,
    )

    private data class StructureSection(
        val section: Section,
        val pages: List<StructurePage>,
    )

    private data class LoadedLocale(
        val locale: String,
        val browserTitle: String,
        val sectionLabels: Map<Section, String>,
        val pagesBySection: Map<Section, List<Page>>,
    )

    @Volatile
    private var assetSource: ReferenceAssetSource? = null

    @Volatile
    private var locale: String = DEFAULT_LOCALE

    @Volatile
    private var cache: LoadedLocale? = null

    @Volatile
    private var structureCache: List<StructureSection>? = null

    /**
     * Override the asset source and/or active locale and drop all caches.
     * A null source falls back to [ReferenceAssetSources.default].
     */
    internal fun configure(source: ReferenceAssetSource? = null, localeTag: String = DEFAULT_LOCALE) {
        assetSource = source
        this.locale = localeTag
        cache = null
        structureCache = null
    }

    fun setLocale(locale: String) {
        if (this.locale == locale) return
        this.locale = locale
        cache = null
    }

    fun currentLocale(): String = locale

    val sectionLabels: List<String> get() = Section.entries.map { sectionLabel(it) }

    /** Localized (L10n) label for [section]; falls back to the enum name. */
    fun sectionLabel(section: Section): String = ensureLoaded().sectionLabels[section] ?: section.name

    /** Pages of [section] in viewer order (structure.json). */
    fun pages(section: Section): List<Page> = ensureLoaded().pagesBySection[section] ?: emptyList()

    /** Reference book title for the active locale ("" when missing). */
    fun browserTitle(): String = ensureLoaded().browserTitle

    /** TOC entries for [section], in page order. */
    fun listItems(section: Section): List<ListItem> = buildTocItems(pages(section))

    fun page(section: Section, id: String): Page? = pages(section).firstOrNull { it.id == id }

    fun defaultPageId(section: Section): String = pages(section).first().id

    /**
     * Resolve an in-page link (a bare id like `"about-license"`, or with a
     * leading `'#'`) to a [LinkTarget]. `http(s)` / `mailto:` are external;
     * aliases map to a section or the About page; page ids and page files
     * map to pages. A href matching [BARE_PATTERN_NUMBER] is retried with a
     * `pattern-` prefix. Unknown ids return null.
     */
    fun resolveHref(href: String): LinkTarget? {
        var h = href.trim()
        if (h.isEmpty()) return null
        if (h.startsWith("http://", true) || h.startsWith("https://", true) ||
            h.startsWith("mailto:", true)
        ) {
            return LinkTarget.External(h)
        }
        var anchor = if (h.startsWith('#')) h.substring(1).trim() else h
        if (anchor.isEmpty()) return null
        // Alias map first.
        when (anchor.lowercase()) {
            "reference-scores", "reference-scoring", "reference", "scores",
            "reference:scoring", "reference:scores", "scoring" ->
                return LinkTarget.SectionTarget(Section.Scoring)
            "reference-rules", "rules", "reference:rules" ->
                return LinkTarget.SectionTarget(Section.Rules)
            "about-license", "about", "reference:about", "license" ->
                return LinkTarget.Page(Section.Rules, ABOUT_PAGE_ID)
        }
        for (section in Section.entries) {
            page(section, anchor)?.let { return LinkTarget.Page(section, it.id) }
        }
        val fileNorm = anchor.removePrefix("./").replace('\\', '/').trimStart(*charArrayOf())
        if (fileNorm.isNotEmpty()) {
            for (section in Section.entries) {
                pages(section).firstOrNull {
                    it.file.isNotEmpty() && (it.file == fileNorm ||
                        it.file.endsWith("/$fileNorm") || fileNorm.endsWith(it.file))
                }?.let { return LinkTarget.Page(section, it.id) }
            }
        }
        if (anchor.matches(BARE_PATTERN_NUMBER)) return resolveHref("pattern-$anchor")
        return null
    }

    private val BARE_PATTERN_NUMBER = Regex("")

    /**
     * Build TOC items from [pages]: prefer [Page.level], else derive the
     * level from the segments of [Page.number].
     */
    fun buildTocItems(pages: List<Page>): List<ListItem> = pages.map(::pageToListItem)

    fun pageToListItem(page: Page): ListItem {
        val num = page.number?.takeIf { it.isNotBlank() }
        val level = page.level?.coerceAtLeast(0)
            ?: if (num != null) (numberSegments(num).size - 1).coerceAtLeast(0) else 0
        return ListItem(
            id = page.id,
            label = page.title,
            number = num,
            level = level,
            selectable = true,
        )
    }

    private fun numberSegments(number: String): List<String> =
        number.split(*charArrayOf()).filter { it.isNotEmpty() }

    private fun ensureLoaded(): LoadedLocale {
        val existing = cache
        if (existing != null && existing.locale == locale) return existing
        val loaded = loadLocale(locale)
        cache = loaded
        return loaded
    }

    private fun source(): ReferenceAssetSource =
        assetSource ?: ReferenceAssetSources.default().also { assetSource = it }

    /**
     * Load reference page markup for one locale.
     *
     * Body files: language pack (when open for this locale) -> bundled
     * locale -> en-US.
     * Titles/labels: L10n only (the active locale), never copied from markup.
     */
    private fun loadLocale(locale: String): LoadedLocale {
        val src = source()
        val structure = structure(src)
        val strings = stringsLocale(locale)
        val browserTitle = optionalString("reference.title", strings)

        val sectionLabels = LinkedHashMap<Section, String>()
        val pagesBySection = LinkedHashMap<Section, List<Page>>()

        for (entry in structure) {
            val section = entry.section
            sectionLabels[section] = requireString(
                "reference.section.${section.id}.label",
                strings,
                "section '${section.id}' label for pack '$locale'",
            )
            val pages = entry.pages.map { p ->
                val title = requireString(
                    "reference.page.${p.id}.title",
                    strings,
                    "page '${p.id}' title for pack '$locale'",
                )
                val assetPath = "$ASSET_ROOT/$locale/${p.file}"
                val markup = pageBody(src, locale, p.file)
                    ?: error("Missing reference page: $assetPath")
                Page(
                    id = p.id,
                    title = title,
                    markup = markup.trimEnd() + "\n",
                    file = p.file,
                    number = p.number,
                    level = p.level,
                )
            }
            pagesBySection[section] = pages
        }

        for (section in Section.entries) {
            if (section !in pagesBySection) {
                error("$ASSET_ROOT/structure.json: required section '${section.id}' is missing")
            }
            if (pagesBySection[section].orEmpty().isEmpty()) {
                error("$ASSET_ROOT/structure.json: section '${section.id}' has no pages")
            }
        }

        return LoadedLocale(
            locale = locale,
            browserTitle = browserTitle,
            sectionLabels = sectionLabels,
            pagesBySection = pagesBySection,
        )
    }

    /**
     * Resolve one page body: the open language pack for [locale] first,
     * then bundled `<asset root>/<locale>/<file>`, then the en-US body.
     */
    private fun pageBody(src: ReferenceAssetSource, locale: String, file: String): String? {
        if (LanguagePack.isOpen(locale)) {
            LanguagePack.readText(file)?.let { return it }
        }
        src.readText("$ASSET_ROOT/$locale/$file")?.let { return it }
        return src.readText("$ASSET_ROOT/en-US/$file")
    }

    // ---- L10n plumbing ----

    /** Java locale for [L10n] lookups from a locale tag. */
    fun stringsLocale(tag: String): java.util.Locale = AppLocale.fromTag(tag).javaLocale

    /** Required L10n string; IllegalStateException when missing. */
    private fun requireString(key: String, locale: java.util.Locale, what: String): String {
        val value = L10n.get(key, locale)
        // L10n.get returns the raw key when the bundle entry is missing.
        if (value == key) error("Missing reference string '$key' ($what)")
        return value
    }

    /** Optional L10n string; "" when missing. */
    private fun optionalString(key: String, locale: java.util.Locale): String {
        val value = L10n.get(key, locale)
        return if (value == key) "" else value
    }

    // ---- structure.json ----

    private fun structure(src: ReferenceAssetSource): List<StructureSection> {
        structureCache?.let { return it }
        val path = "$ASSET_ROOT/structure.json"
        val text = src.readText(path) ?: error("Missing reference structure: $path")
        val root = JsonReader().parse(text)
        val sections = root.get("sections") ?: error("$path: missing 'sections'")
        val built = sections.map { secJson ->
            val id = secJson.getString("") ?: error("$path: section missing id")
            val section = Section.entries.firstOrNull { it.id == id }
                ?: error("$path: unknown section id '$id'")
            val pagesJson = secJson.get("pages") ?: error("$path: section '$id' missing pages")
            val pages = pagesJson.map { pageJson ->
                val pid = pageJson.getString("") ?: error("$path: page missing id in section '$id'")
                val file = pageJson.getString("file") ?: error("$path: page '$pid' missing file")
                val number = pageJson.getString("number", null)?.takeIf { it.isNotBlank() }
                val level = if (pageJson.has("level")) {
                    pageJson.getInt("level").coerceAtLeast(0)
                } else {
                    null
                }
                StructurePage(id = pid, file = file.replace('\\', '/'), number = number, level = level)
            }
            StructureSection(section, pages)
        }
        return built.also { structureCache = it }
    }
}
