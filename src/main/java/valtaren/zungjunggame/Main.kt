/*
 * Drives the libGDX lifecycle with on-demand rendering and a three-phase boot. The first frame
 * clears to green and draws a localized initializing label, the second builds the runtime through
 * AppGraph, and later frames delegate to that runtime. Lifecycle calls forward to the runtime once
 * it exists; before that, resize updates the viewport directly and dispose releases the root
 * scope. The splash gate is released only after the frame that finished bootstrap ends, and more
 * frames are requested only while booting.
 */
package valtaren.zungjunggame

import com.badlogic.gdx.ApplicationAdapter
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.utils.ScreenUtils
import com.badlogic.gdx.utils.viewport.ScreenViewport
import valtaren.zungjunggame.app.AppGraph
import valtaren.zungjunggame.app.AppRuntime
import valtaren.zungjunggame.i18n.AppLocale
import valtaren.zungjunggame.i18n.L10n
import valtaren.zungjunggame.i18n.LanguagePack
import valtaren.zungjunggame.persist.appLocaleKey
import valtaren.zungjunggame.persist.resolveStartupLocale
import valtaren.zungjunggame.platform.ColdStartGate
import valtaren.zungjunggame.render.fonts.Fonts
import valtaren.zungjunggame.state.DefaultStateStore
import valtaren.zungjunggame.state.PreferencesStateBackend
import valtaren.zungjunggame.state.StateStore
import valtaren.zungjunggame.ui.Scope

/**
 * Boot sequence and frame loop; dependency wiring lives in [AppGraph].
 */
class Main : ApplicationAdapter() {
    private var runtime: AppRuntime? = null
    private val scope = Scope.root("app")
    private val camera = OrthographicCamera()
    /**
     * Created lazily on first use in clearToFelt and registered with the root scope through own.
     */
    private val batch: SpriteBatch by lazy { scope.own("batch") { SpriteBatch() } }
    private val viewport = ScreenViewport(camera)
    /** Last windowed size, restored when leaving fullscreen. */
    private var windowedWidth: Int = 1280
    private var windowedHeight: Int = 800
    /**
     * Font for the boot label, kept only until the bootstrap frame disposes it.
     */
    private var bootstrapFace: Fonts.BootstrapFace? = null

    /**
     * Boot state machine: the first frame draws the felt with the initializing label,
     * the next frame runs [bootstrapApp].
     */
    private var bootPhase: BootPhase = BootPhase.PresentFelt
    /** Set on the frame that completes bootstrap; signals [ColdStartGate.markContentReady] once that frame ends. */
    private var releaseSplashAfterThisFrame: Boolean = false

    override fun create() {
        ColdStartGate.reset()
        BootDiagnostics.resetFile()
        // Event-driven loop: frames are drawn only when requested.
        Gdx.graphics.isContinuousRendering = false
        // Requests the first frame, which runs the PresentFelt phase in render.
        Gdx.graphics.requestRendering()
        BootDiagnostics.mark(
            "create()",
            "screen=${Gdx.graphics.width}x${Gdx.graphics.height} " +
                "density=${Gdx.graphics.density} type=${Gdx.app.type} " +
                "continuous=${Gdx.graphics.isContinuousRendering} bootPhase=$bootPhase " +
                "(felt then Bootstrap on first renders)",
        )
    }

    /**
     * Reads the persisted UI locale via [resolveStartupLocale]; falls back to [AppLocale.DEFAULT] on failure.
     */
    private fun readPersistedLocale(): AppLocale =
        try {
            // Any exception here, including one from creating the backend, reaches the catch and
            // yields the default locale.
            val statePrefs = PreferencesStateBackend("zj-state")
            var store: StateStore = DefaultStateStore(statePrefs)
            // Checked before resolveStartupLocale, since a locale key that was missing is logged
            // as seeded.
            val seeded = !store.contains(appLocaleKey)
            val locale = store.resolveStartupLocale()
            BootDiagnostics.mark(
                "readPersistedLocale",
                "locale=${locale.tag}${if (seeded) " seeded" else ""}",
            )
            locale
        } catch (t: Throwable) {
            BootDiagnostics.mark(
                "readPersistedLocale:failed",
                "${t.javaClass.simpleName}: ${t.message}",
            )
            AppLocale.DEFAULT
        }

    /**
     * Clears to felt green and draws the "boot.initializing" label in the persisted UI locale.
     */
    private fun clearToFelt() {
        // Clamped to at least 1 so a zero-size surface never reaches the viewport as 0.
        val w = Gdx.graphics.width.coerceAtLeast(1)
        val h = Gdx.graphics.height.coerceAtLeast(1)
        viewport.update(w, h, true)
        ScreenUtils.clear(0.12f, 0.42f, 0.28f, 1f)

        // Locale and font failures are caught here, so the green clear still shows and render
        // still advances to Bootstrap.
        try {
            val locale = readPersistedLocale()
            LanguagePack.ensure(locale.tag)
            L10n.bootstrap(locale.javaLocale)
            val text = L10n.get("boot.initializing")
            BootDiagnostics.mark("clearToFelt", "text=$text locale=${locale.tag}")

            val face = Fonts.createBootstrapFace(locale, text).also { bootstrapFace = it }
            batch.projectionMatrix = camera.combined
            batch.begin()
            val layout = GlyphLayout(face.font, text)
            // Centers the text: w=1280 with layout width 200 gives x=540; y adds the height
            // because the font draws down from y, so h=800 and height 40 give y=420.
            val x = (w - layout.width) * 0.5f
            val y = (h + layout.height) * 0.5f
            face.font.draw(batch, layout, x, y)
            batch.end()
        } catch (t: Throwable) {
            BootDiagnostics.mark(
                "clearToFelt:textFailed",
                "${t.javaClass.simpleName}: ${t.message}",
            )
            Gdx.app?.error("Main", "Failed to render bootstrap initializing label", t)
        }
    }

    private fun bootstrapApp() {
        // The exit-request callback reads runtime only when invoked, so it goes through exitApp
        // once the runtime exists and calls Gdx.app.exit otherwise.
        runtime = AppGraph(
            batch = batch,
            camera = camera,
            viewport = viewport,
            onToggleFullscreen = { toggleFullscreen() },
            onExit = { Gdx.app.exit() },
            onExitRequest = {
                val current = runtime
                if (current != null) current.exitApp() else Gdx.app.exit()
            },
            scope = scope,
        ).create()
    }

    override fun pause() {
        runtime?.pause()
    }

    override fun resume() {
        runtime?.resume()
        // Non-continuous rendering: request a frame so the resumed app redraws.
        Gdx.graphics.requestRendering()
    }

    override fun resize(width: Int, height: Int) {
        // Remember only windowed sizes of at least 640x480.
        if (!Gdx.graphics.isFullscreen && width >= 640 && height >= 480) {
            windowedWidth = width
            windowedHeight = height
        }
        val current = runtime
        // Before bootstrap there is no runtime, so the viewport is updated here to keep the felt
        // frame sized.
        if (current != null) {
            current.resize(width, height)
        } else {
            viewport.update(width, height, true)
        }
    }

    private fun toggleFullscreen() {
        if (Gdx.graphics.isFullscreen) {
            Gdx.graphics.setWindowedMode(windowedWidth, windowedHeight)
        } else {
            Gdx.graphics.setFullscreenMode(Gdx.graphics.displayMode)
        }
    }

    override fun render() {
        try {
            when (bootPhase) {
                // Returns right after drawing so the first frame shows only the felt; the finally
                // block still requests the next frame.
                BootPhase.PresentFelt -> {
                    BootDiagnostics.mark("render:PresentFelt")
                    clearToFelt()
                    bootPhase = BootPhase.Bootstrap
                    BootDiagnostics.mark("render:PresentFelt:return", "next=Bootstrap")
                    return
                }
                BootPhase.Bootstrap -> {
                    BootDiagnostics.mark("render:Bootstrap")
                    // If this throws, bootPhase stays Bootstrap and finally requests another frame
                    // before the exception propagates.
                    bootstrapApp()
                    bootPhase = BootPhase.Ready
                    releaseSplashAfterThisFrame = true
                    // The boot font is no longer needed once the runtime draws the UI.
                    bootstrapFace?.dispose()
                    bootstrapFace = null
                    BootDiagnostics.mark("render:Bootstrap:done → Ready (drawing first real UI frame)")
                }
                BootPhase.Ready -> Unit
            }
            // The bootstrap frame falls through to here and draws the first real UI frame in the
            // same render call.
            val currentRuntime = runtime
            if (currentRuntime == null) {
                BootDiagnostics.mark("render:earlyReturn", "runtime=false phase=$bootPhase")
                return
            }
            currentRuntime.renderFrame()
        } finally {
            // Runs in finally so the gate is released even if renderFrame throws on the bootstrap
            // frame.
            if (releaseSplashAfterThisFrame && bootPhase == BootPhase.Ready) {
                releaseSplashAfterThisFrame = false
                ColdStartGate.markContentReady()
                BootDiagnostics.mark("ColdStartGate:contentReady")
            }
            // Event loop: only request the next frame while still booting (PresentFelt / Bootstrap frame).
            if (bootPhase != BootPhase.Ready) {
                Gdx.graphics.requestRendering()
            }
        }
    }

    override fun dispose() {
        bootstrapFace?.dispose()
        bootstrapFace = null
        val current = runtime
        // Once a runtime exists, disposal goes through the runtime, which was given the scope;
        // otherwise the root scope is disposed directly.
        if (current != null) current.dispose() else scope.dispose()
    }

    /**
     * Moves only forward, PresentFelt to Bootstrap to Ready, one step per render call.
     */
    private enum class BootPhase { PresentFelt, Bootstrap, Ready }
}
