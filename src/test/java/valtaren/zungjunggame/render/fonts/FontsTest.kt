package valtaren.zungjunggame.render.fonts

import com.badlogic.gdx.Application
import com.badlogic.gdx.ApplicationAdapter
import com.badlogic.gdx.Files
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.backends.headless.HeadlessApplication
import com.badlogic.gdx.files.FileHandle
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import valtaren.zungjunggame.i18n.AppLocale
import java.io.File

/** The rules text sizing rests on: the UI scale, fit-to-width, and the font family each locale gets. */
class FontsTest {
    @Test
    fun scaleFollowsDensityOnPhonesAndShrinksToFitTheShortSide() {
        // A 1080 px wide phone at density 2.625 holds 411 design px: density wins.
        assertEquals(2.625f, Fonts.scaleFor(mobile = true, density = 2.625f, shortSidePx = 1080), 1e-4f)
        // At density 3 a 720 px side would hold only 240 design px, so the scale drops to 720/360.
        assertEquals(2f, Fonts.scaleFor(mobile = true, density = 3f, shortSidePx = 720), 1e-4f)
        // Desktop ignores the monitor density; tiny windows shrink, but never below 0.5.
        assertEquals(1f, Fonts.scaleFor(mobile = false, density = 0.6f, shortSidePx = 800), 1e-4f)
        assertEquals(0.5f, Fonts.scaleFor(mobile = false, density = 1f, shortSidePx = 90), 1e-4f)
    }

    @Test
    fun fitScaleOnlyShrinks() {
        assertEquals(0.5f, Fonts.fitScale(200f, 100f), 1e-6f)
        assertEquals(1f, Fonts.fitScale(80f, 100f), 1e-6f)
        assertEquals(1f, Fonts.fitScale(0f, 100f), 1e-6f)
    }

    @Test
    fun eachLocaleGetsItsScriptFamilyWithTheOtherAsFallback() {
        val english = ScriptProfile.forLocale(AppLocale.English)
        val latin = FontFaceResolver.resolvePrimary(english)
        assertFalse(latin.cjkCapable)
        assertTrue(latin.regular.label.endsWith("Roboto-Regular.ttf"))
        // Latin scripts fall back to a CJK family, so seat winds and endonyms still draw.
        val cjkFallback = FontFaceResolver.resolveFallback(english)
        assertNotNull(cjkFallback)
        assertTrue(cjkFallback!!.cjkCapable)

        for (locale in listOf(AppLocale.Japanese, AppLocale.ChineseTraditionalHK)) {
            val profile = ScriptProfile.forLocale(locale)
            assertTrue(profile.primaryIsCjk)
            assertTrue(FontFaceResolver.resolvePrimary(profile).cjkCapable)
            assertFalse(FontFaceResolver.resolveFallback(profile)!!.cjkCapable)
        }
    }

    @Test
    fun linuxDesktopTakesTheChineseFacesOfTheNotoCollection() {
        // Debian's NotoSansCJK collection holds JP, KR, SC, TC and HK faces in that order.
        Gdx.app = object : Application by app {
            override fun getType() = Application.ApplicationType.Desktop
        }
        try {
            val hans = FontFaceResolver.resolveFallback(ScriptProfile.forLocale(AppLocale.English))!!
            val hant = FontFaceResolver.resolvePrimary(ScriptProfile.forLocale(AppLocale.ChineseTraditionalHK))
            assertEquals("/usr/share/fonts/opentype/noto/NotoSansCJK-Regular.ttc", hans.regular.label)
            assertEquals(listOf(2, 2, 3, 3), listOf(hans.regular, hans.bold, hant.regular, hant.bold).map { it.faceIndex })
        } finally {
            Gdx.app = app
        }
    }

    companion object {
        private lateinit var app: HeadlessApplication
        private lateinit var headlessFiles: Files

        @BeforeClass
        @JvmStatic
        fun start() {
            app = HeadlessApplication(object : ApplicationAdapter() {})
            headlessFiles = Gdx.files
            // Tests run in the project root; the game's internal files live under assets/.
            Gdx.files = object : Files by headlessFiles {
                override fun internal(path: String): FileHandle =
                    headlessFiles.absolute(File("assets", path).absolutePath)
            }
        }

        @AfterClass
        @JvmStatic
        fun stop() {
            Gdx.files = headlessFiles
            app.exit()
        }
    }
}
