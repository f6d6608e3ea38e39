package valtaren.zungjunggame.i18n

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.time.LocalDateTime
import java.util.Properties
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Builds the per-language assets deterministically from the `assets/i18n` + `assets/reference`
 * source trees, writing `lang/<tag>.zip` + `lang/index.txt` under an output root.
 *
 * **Base = en-US.** Properties keys missing in a language bundle fall back to en-US; reference
 * pages missing in a language fall back to their en-US counterpart.
 *
 * The output is a pure function of its inputs (zip entries with a fixed time, names sorted),
 * so reruns produce the same bytes.
 */
object LanguagePacker {

    /** Subdirectory under the output root that holds the packed files. */
    private const val ZIPS_DIR = "lang"

    private const val I18N_DIR = "i18n"
    private const val REFERENCE_DIR = "reference"
    private const val BASE_BUNDLE = "ui.properties"
    private const val INDEX_NAME = "index.txt"
    private const val MARKDOWN_SUFFIX = ".md"
    private const val PACK_ENTRY = "pack"
    /**
     * Zip timestamps cannot go below 1980-01-01, so this is the earliest fixed time every entry
     * can carry.
     */
    private val FIXED_ENTRY_TIME: LocalDateTime = LocalDateTime.of(1980, 1, 1, 0, 0, 0)

    /** Per-language bundle filename. Empty suffix → the base `ui.properties` (= en-US). */
    fun bundleFileName(suffix: String): String =
        if (suffix.isEmpty()) BASE_BUNDLE else "ui_$suffix.properties"

    /** Language→country `_`-suffixes to try for a tag, most specific first; the bare
     *  language is appended unless it is empty, and the empty suffix (= the base
     *  `ui.properties`) always comes last. */
    fun sourceSuffixes(tag: String): List<String> {
        // A tag yielding an empty language gives only the base suffix, so such a tag always packs
        // the en-US bundle.
        val locale = AppLocale.fromTag(tag).javaLocale
        val language = locale.language
        val country = locale.country
        // At most three suffixes: language_country, language, and the base.
        return buildList(3) {
            if (language.isNotEmpty()) {
                if (country.isNotEmpty()) add("${language}_$country")
                add(language)
            }
            add("")    // base ui.properties = en-US source of truth
        }
    }

    /** First suffix whose bundle `exists` claims, else `null`. Pure (file probe injected). */
    fun pickLanguageBundle(suffixes: List<String>, exists: (String) -> Boolean): String? =
        suffixes.firstOrNull { exists(bundleFileName(it)) }?.let { bundleFileName(it) }

    /** Language overrides, falling back to the base (en-US); base-only keys survive. */
    fun resolveBundle(language: Map<String, String>, base: Map<String, String>): Map<String, String> =
        base.keys.sorted().associateWith { language[it] ?: base.getValue(it) }

    /** Deterministic `java.util.Properties`-loadable text: keys sorted, ISO-8859-1 with non-ASCII escaped, no date. */
    fun writeProperties(map: Map<String, String>): ByteArray {
        // 48 chars per entry is only an initial capacity guess; the builder grows past it.
        val out = StringBuilder(map.size * 48)
        for (key in map.keys.sorted()) {
            appendEscaped(out, key, isKey = true)
            out.append('=')
            appendEscaped(out, map.getValue(key), isKey = false)
            out.append('\n')
        }
        return out.toString().toByteArray(Charsets.ISO_8859_1)
    }

    /** `<bundleLen>\n<bundle><pages>`. */
    fun writePack(bundle: ByteArray, pages: Map<String, ByteArray>): ByteArray {
        val out = ByteArrayOutputStream()
        // The decimal byte length comes first so a reader can split the bundle from the pages that
        // follow without a delimiter.
        out.write(bundle.size.toString().toByteArray(Charsets.US_ASCII))
        out.write('\n'.code)
        out.write(bundle)
        out.write(writePages(pages))
        return out.toByteArray()
    }

    /** `(<pathUtf8>\n<bodyLen>\n<bytes>)*`, paths sorted UTF-8. */
    fun writePages(pages: Map<String, ByteArray>): ByteArray {
        val out = ByteArrayOutputStream()
        for (path in pages.keys.sorted()) {
            val body = pages.getValue(path)
            // A path must not contain a newline, since the newline ends the path field; the body
            // needs no such rule because its length is given.
            out.write(path.toByteArray(Charsets.UTF_8))
            out.write('\n'.code)
            out.write(body.size.toString().toByteArray(Charsets.US_ASCII))
            out.write('\n'.code)
            out.write(body)
        }
        return out.toByteArray()
    }

    /** One zip entry per `(name, bytes)`, names sorted, fixed time. */
    fun writeZip(entries: Map<String, ByteArray>): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            for (name in entries.keys.sorted()) {
                val entry = ZipEntry(name)
                entry.setTimeLocal(FIXED_ENTRY_TIME)    // no wall-clock → reproducible bytes
                zip.putNextEntry(entry)
                zip.write(entries.getValue(name))
                zip.closeEntry()
            }
        }
        return out.toByteArray()
    }

    // --- Driver -------------------------------------------------------------------------------

    @JvmStatic
    fun main(args: Array<String>) {
        require(args.size >= 2) { "usage: LanguagePacker <assetsRoot> <outRoot>" }
        pack(File(args[0]), File(args[1]))
    }

    /** Pack `assetsRoot/i18n` + `assetsRoot/reference` into `outRoot/lang` (en-US = base). */
    fun pack(assetsRoot: File, outRoot: File) {
        val i18nDir = File(assetsRoot, I18N_DIR)
        val referenceDir = File(assetsRoot, REFERENCE_DIR)
        val base = loadProperties(File(i18nDir, BASE_BUNDLE))    // en-US source of truth
        // Sorting tags makes both the write order and index.txt independent of enum declaration
        // order.
        val tags = AppLocale.entries.map { it.tag }.sorted()
        // en-US pages are read once and shared as the fallback for every tag, including en-US
        // itself.
        val basePages = readPages(File(referenceDir, "en-US"))

        val outDir = File(outRoot, ZIPS_DIR)
        outDir.mkdirs()
        for (tag in tags) {
            val source = pickLanguageBundle(sourceSuffixes(tag)) { File(i18nDir, it).isFile }
                ?: error("No language bundle for '$tag' under $i18nDir")
            val language =
                if (source == BASE_BUNDLE) base else loadProperties(File(i18nDir, source))
            val pages = resolvePages(readPages(File(referenceDir, tag)), basePages)
            val bundle = writeProperties(resolveBundle(language, base))
            File(outDir, "$tag.zip").writeBytes(
                writeZip(mapOf(PACK_ENTRY to writePack(bundle, pages))),
            )
        }
        // Every tag line ends in a newline, including the last, so two tags give "a\nb\n".
        File(outDir, INDEX_NAME).writeText(tags.joinToString("\n", postfix = "\n"), Charsets.UTF_8)
    }

    private fun loadProperties(file: File): Map<String, String> {
        val props = Properties()
        // Source bundles are read as UTF-8, not the ISO-8859-1 that Properties.load(InputStream)
        // assumes, so they may hold raw non-ASCII text.
        InputStreamReader(FileInputStream(file), Charsets.UTF_8).use { props.load(it) }
        return props.entries.associate { it.key.toString() to it.value.toString() }
    }

    /** Whole-page fallback: every base page survives, language pages override by path. */
    fun resolvePages(
        language: Map<String, ByteArray>,
        base: Map<String, ByteArray>,
    ): Map<String, ByteArray> = (base.keys + language.keys).sorted().associateWith {
        // A page present only in the language is kept too, so language pages are never dropped.
        language[it] ?: base.getValue(it)
    }

    private fun readPages(localeDir: File): Map<String, ByteArray> =
        markdownFiles(localeDir).associate { relativeMarkdownPath(localeDir, it) to it.readBytes() }

    private fun markdownFiles(localeDir: File): List<File> {
        if (!localeDir.isDirectory) return emptyList()
        return localeDir.walkTopDown()
            .filter { it.isFile && it.name.endsWith(MARKDOWN_SUFFIX) }
            .sortedBy { it.path }
            .toList()
    }

    private fun relativeMarkdownPath(localeDir: File, file: File): String =
        localeDir.toPath().relativize(file.toPath()).toString().replace('\\', '/')

    /**
     * `.properties` escaping: backslash, newline, tab, CR, form feed, and the `=`/`:`/`#`/`!`
     * key/value delimiters are backslashed; any other control char and non-ASCII become `\uXXXX`.
     *
     * In a key a space is always escaped. In a value an interior space stays raw; only a
     * leading space is escaped, since `load` strips leading whitespace of a value.
     */
    private fun appendEscaped(out: StringBuilder, value: String, isKey: Boolean) {
        for (i in value.indices) {
            when (val c = value[i]) {
                '\\' -> out.append("\\\\")
                '\n' -> out.append("\\n")
                '\r' -> out.append("\\r")
                '\t' -> out.append("\\t")
                '\u000c' -> out.append("\\f")
                '=', ':', '#', '!' -> out.append('\\').append(c)
                ' ' -> if (i == 0 || isKey) out.append("\\ ") else out.append(' ')
                else -> if (c < ' ' || c.code >= 0x7F) {
                    out.append("\\u").append(c.code.toString(16).padStart(4, '0'))
                } else {
                    out.append(c)
                }
            }
        }
    }
}
