/*
 * Logs numbered, timestamped boot steps through the libGDX application logger. It falls back to
 * stdout when no application exists or logging throws. On Android it also appends each line to a
 * local file, which resetFile truncates at startup.
 */
package valtaren.zungjunggame

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx

/**
 * Cold-start trace logged under the `ZjBoot` tag.
 */
internal object BootDiagnostics {
    private const val TAG = "ZjBoot"
    /** Local copy of the trace, written on Android only. */
    private const val BOOT_LOG_FILE = "zj_boot.log"
    /**
     * Captured when the object is first initialized, so elapsed times count from first use, not
     * from process start.
     */
    private val t0Ns = System.nanoTime()
    private var seq = 0

    fun elapsedMs(): Long = (System.nanoTime() - t0Ns) / 1_000_000L

    fun mark(
        step: String,
        detail: String = "",
    ) {
        seq++
        val suffix = if (detail.isEmpty()) "" else " $detail"
        // For example, the third mark, 250 ms after t0 with detail "x", reads "#3 +250ms step x".
        val line = "#$seq +${elapsedMs()}ms $step$suffix"
        try {
            val app = Gdx.app
            if (app != null) {
                app.log(TAG, line)
                if (app.type == Application.ApplicationType.Android) {
                    try {
                        Gdx.files.local(BOOT_LOG_FILE).writeString("$line\n", true)
                    } catch (_: Exception) {
                    }
                }
            } else {
                println("$TAG: $line")
            }
        } catch (_: Throwable) {
            println("$TAG: $line")
        }
    }

    /** Truncates the previous boot trace; called from [Main.create]. */
    fun resetFile() {
        try {
            val app = Gdx.app ?: return
            if (app.type != Application.ApplicationType.Android) return
            Gdx.files.local(BOOT_LOG_FILE).writeString("--- cold start ${System.currentTimeMillis()} ---\n", false)
        } catch (_: Exception) {
        }
    }
}
