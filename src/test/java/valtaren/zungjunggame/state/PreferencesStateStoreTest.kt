package valtaren.zungjunggame.state

import com.badlogic.gdx.ApplicationAdapter
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.backends.headless.HeadlessApplication
import com.badlogic.gdx.backends.headless.HeadlessPreferences
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import valtaren.zungjunggame.i18n.AppLocale
import valtaren.zungjunggame.persist.appLocaleKey
import valtaren.zungjunggame.persist.resolveStartupLocale
import java.io.File

/** A saved value survives a restart: DefaultStateStore over PreferencesStateBackend on disk. */
class PreferencesStateStoreTest {
    /**
     * The name is unique per run, so tests never read each other's files.
     */
    private val prefsName = "zj-state-test-${System.nanoTime()}"
    private lateinit var app: HeadlessApplication

    @Before
    fun start() {
        app = HeadlessApplication(object : ApplicationAdapter() {})
    }

    @After
    fun stop() {
        // Headless preferences live under the user's home: <home>/.prefs/<name>.
        Gdx.files.external(".prefs/$prefsName").delete()
        // The .prefs directory is removed only when empty, leaving other files in place.
        Gdx.files.external(".prefs").takeIf { it.list().isEmpty() }?.delete()
        app.exit()
        // Later tests in this JVM start without a Gdx application, as they would alone.
        Gdx.app = null
        Gdx.files = null
    }

    @Test
    fun savedLocaleSurvivesRestartAndStartsTheApp() {
        val first = DefaultStateStore(PreferencesStateBackend(prefsName))
        first.write(appLocaleKey, AppLocale.Japanese)
        first.flush()
        // After flush, the file exists under user.home.
        assertEquals(true, File(System.getProperty("user.home"), ".prefs/$prefsName").isFile)

        // A fresh Preferences object reads the file again, as the next start does.
        val restarted = DefaultStateStore(PreferencesStateBackend(prefsName, HeadlessPreferences(prefsName, ".prefs/")))
        assertEquals(AppLocale.Japanese, restarted.read(appLocaleKey))
        assertEquals(AppLocale.Japanese, restarted.resolveStartupLocale())
    }

    @Test
    fun removeIsDurableOnlyAfterFlush() {
        val store = DefaultStateStore(PreferencesStateBackend(prefsName))
        store.write(appLocaleKey, AppLocale.German)
        store.flush()
        store.remove(appLocaleKey)
        // Before a flush, the removal is already visible to the same store.
        assertFalse(store.contains(appLocaleKey))
        store.flush()
        val restarted = DefaultStateStore(PreferencesStateBackend(prefsName, HeadlessPreferences(prefsName, ".prefs/")))
        // Once flushed, a fresh read finds no value, and read falls back to AppLocale.DEFAULT.
        assertFalse(restarted.contains(appLocaleKey))
        assertEquals(AppLocale.DEFAULT, restarted.read(appLocaleKey))
    }
}
