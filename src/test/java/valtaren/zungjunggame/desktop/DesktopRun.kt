package valtaren.zungjunggame.desktop

import com.badlogic.gdx.Gdx
import valtaren.zungjunggame.Main
import valtaren.zungjunggame.app.AppDispatcher
import valtaren.zungjunggame.app.AppRuntime
import valtaren.zungjunggame.session.SessionRegistry
import valtaren.zungjunggame.ui.stack.Router
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Runs the desktop start ([DesktopLauncher.main], which blocks until the app exits) with fresh
 * preferences, while [script] runs on another thread and reaches the GL thread through [onGl].
 */
internal object DesktopRun {
    fun start(script: () -> Unit): List<Throwable> {
        val failures = mutableListOf<Throwable>()
        System.setProperty("user.home", Files.createTempDirectory("zj-home").toString())
        thread(isDaemon = true) {
            try {
                while (Gdx.app == null || Gdx.graphics == null) Thread.sleep(100)
                check(waitFor(30) { runtimeOrNull() != null }) { "no runtime after boot" }
                script()
            } catch (t: Throwable) {
                failures += t
            } finally {
                Gdx.app.postRunnable { Gdx.app.exit() }
            }
        }
        DesktopLauncher.main(emptyArray())
        return failures
    }

    /** Runs [block] on the GL thread after a frame has been asked for, and hands back its result. */
    fun <T> onGl(block: () -> T): T {
        val done = CountDownLatch(1)
        var result: Result<T>? = null
        Gdx.app.postRunnable {
            result = runCatching(block)
            done.countDown()
        }
        Gdx.graphics.requestRendering()
        check(done.await(30, TimeUnit.SECONDS)) { "GL thread did not answer" }
        return result!!.getOrThrow()
    }

    /** Polls [condition] on the GL thread, a frame apart, for up to [seconds]. */
    fun waitFor(seconds: Int, condition: () -> Boolean): Boolean {
        repeat(seconds * 10) {
            if (onGl(condition)) return true
            Thread.sleep(100)
        }
        return false
    }

    fun runtime(): AppRuntime = runtimeOrNull()!!
    fun router(): Router = field(runtime(), "router")
    fun dispatcher(): AppDispatcher = field(runtime(), "dispatcher")
    fun sessions(): SessionRegistry = field(runtime(), "sessionRegistry")
    fun stackKeys(): List<String> = router().stack.entries.map { it.route.key.value }

    private fun runtimeOrNull(): AppRuntime? =
        (Gdx.app?.applicationListener as? Main)?.let { field(it, "runtime") }

    @Suppress("UNCHECKED_CAST")
    fun <T> field(owner: Any, name: String): T =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner) as T
}
