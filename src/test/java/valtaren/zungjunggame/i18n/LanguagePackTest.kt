/*
 * Runs LanguagePacker.pack on an asset tree into a temp directory. It then opens each packed
 * lang/<tag>.zip with LanguagePack.openBytes and bootstraps L10n for that locale before reading
 * strings and reference text.
 */
package valtaren.zungjunggame.i18n

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File
import java.nio.file.Files

/** LanguagePacker's output opens in LanguagePack, and L10n reads it for every AppLocale. */
class LanguagePackTest {
    private val out: File = Files.createTempDirectory("zj-lang").toFile()

    /**
     * Resetting L10n and LanguagePack lets the next test open its packs from scratch.
     */
    @After
    fun cleanUp() {
        out.deleteRecursively()
        L10n.resetForTests()
        LanguagePack.resetForTests()
    }

    private fun open(tag: String) {
        val zip = File(out, "lang/$tag.zip")
        assertEquals(true, LanguagePack.openBytes(tag, zip.readBytes()))
        L10n.bootstrap(AppLocale.fromTag(tag).javaLocale)
    }

    @Test
    fun everyLocaleOpensThePackedEnglishBase() {
        // Tests run with /work/main as working directory, so assets/ is the project's asset tree.
        LanguagePacker.pack(File("assets"), out)
        val tags = AppLocale.entries.map { it.tag }
        // The index lists every AppLocale tag, in sorted order.
        assertEquals(tags.sorted(), LanguagePack.parseIndex(File(out, "lang/index.txt").readText()))
        for (tag in tags) {
            open(tag)
            // Every tag gets the same English text here.
            assertEquals(tag, "Initializing…", L10n.get("boot.initializing"))
            assertEquals(tag, "Hand 3 of 8", L10n.format("status.hand_of", 3, 8))
            assertEquals(tag, true, LanguagePack.readText("about.md")!!.startsWith("# About"))
        }
    }

    @Test
    fun languageBundleFallsBackToTheBase() {
        val assets = File(out, "src")
        File(assets, "i18n").mkdirs()
        // Only the base and a German bundle are written. So "b" in German, and every key in
        // French, come from the base.
        File(assets, "i18n/ui.properties").writeText("a=Apple\nb=Banana\n")
        File(assets, "i18n/ui_de.properties").writeText("a=Apfel\n")
        File(assets, "reference/en-US").mkdirs()
        File(assets, "reference/en-US/about.md").writeText("# About\n")
        LanguagePacker.pack(assets, out)

        open("de")
        assertEquals("Apfel", L10n.get("a"))
        assertEquals("Banana", L10n.get("b"))
        assertEquals("# About\n", LanguagePack.readText("about.md"))
        // An unknown key reads back as the key itself.
        assertEquals("missing", L10n.get("missing"))
        open("fr")
        assertEquals("Apple", L10n.get("a"))
    }
}
