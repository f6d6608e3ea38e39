/*
 * Runs one wall shuffle through a WallShuffleDriver. start seeds the driver from the tiles'
 * current poses or with no seeds, update advances it one frame, and stop ends it. Poses flow one
 * way, from the driver into the tile array, through applyPosesToTiles after every start and step.
 * Four diagnostic counters are shared by update and reset by start and stop. They drive
 * TouchDiagnostics logs: a first-frame line, a single slow-step line per window, and a heartbeat
 * every half second of accumulated frame time.
 */
package valtaren.zungjunggame.render.wallbuild

import com.badlogic.gdx.Gdx
import valtaren.zungjunggame.input.TouchDiagnostics

/**
 * 셔플 생명주기·진단·[WallShuffleDriver] 호출을 담당한다.
 */
internal class WallBuildShuffleSession(tableMm: Float, tileMm: Float, tileAspect: Float) {

    private val driver = WallShuffleDriver(tableMm, tileMm, tileAspect)

    /**
     * The per-run diagnostics are frames stepped, frame time since the last heartbeat, the worst
     * step time in that window, and whether a slow step has already been logged in it.
     */
    private var diagFrame = 0
    private var diagAccumSec = 0f
    private var diagMaxStepMs = 0f
    private var diagSlowLogged = false

    val active: Boolean get() = driver.active

    fun reseedRng() = driver.reseedRng()

    fun setDisplayMap(left: Float, bottom: Float, side: Float) = driver.setDisplayMap(left, bottom, side)

    fun applyPosesToTiles(tiles: Array<WallBuildAnimTile>) {
        // Each pose is written into both the current and the target (to*) fields, with open set to
        // false, so a tile holds the driver's pose and has nothing left to tween toward. tiles
        // must cover every index the driver reports.
        driver.forEachDisplayPose { i, cx, cy, rotDeg, w, h ->
            val t = tiles[i]
            t.cx = cx
            t.cy = cy
            t.rot = rotDeg
            t.w = w
            t.h = h
            t.open = false
            t.toCx = cx
            t.toCy = cy
            t.toRot = rotDeg
            t.toW = w
            t.toH = h
            t.toOpen = false
        }
    }

    fun start(
        squareLeft: Float,
        squareBottom: Float,
        squareSide: Float,
        tiles: Array<WallBuildAnimTile>,
        seedFromCurrentTiles: Boolean
    ) {
        driver.setDisplayMap(squareLeft, squareBottom, squareSide)
        // Placed poses are reused only when the caller asks, some tile has a pose, and the tiles
        // do not look stacked. Otherwise seeds stays null, and the log reports the seed as grid.
        val usePlaced = seedFromCurrentTiles && WallBuildAnimTile.anyHasPose(tiles) &&
            !WallBuildAnimTile.lookStacked(tiles)
        val seeds = if (usePlaced) {
            // Seeds are built for indices 0..135, so tiles must hold at least 136 entries on this
            // path.
            Array(136) { i ->
                val t = tiles[i]
                WallShuffleDriver.SeedPose(t.cx, t.cy, t.rot, t.type)
            }
        } else null

        // Only driver.start is timed, in milliseconds, for the start log line.
        val t0 = System.nanoTime()
        driver.start(seeds)
        val startMs = (System.nanoTime() - t0) / 1_000_000f
        // Poses are copied right after start so the tiles show the starting layout before the
        // first update.
        applyPosesToTiles(tiles)
        diagFrame = 0
        diagAccumSec = 0f
        diagMaxStepMs = 0f
        diagSlowLogged = false
        val sch = driver.resolvedSchedule()
        val src = if (usePlaced) "poses" else "grid"
        TouchDiagnostics.log(
            "shuffle start seed=$src tiles=136 sidePx=${TouchDiagnostics.fmt(squareSide)} " +
                "startMs=${fmtMs(startMs)} sched=dt${TouchDiagnostics.fmt(sch.fixedDt)}" +
                "/sub${sch.maxSubSteps}/sep${sch.hardSeparationIterations}" +
                "/bud${TouchDiagnostics.fmt(sch.stepTimeBudgetMs)} fps=${Gdx.graphics.framesPerSecond}",
        )
    }

    fun stop(reason: String) {
        // An inactive driver is still stopped, but nothing is logged and the counters are left
        // unchanged.
        if (!driver.active) {
            driver.stop()
            return
        }
        // frameStats may be null, in which case each of its fields logs as ?.
        val s = driver.frameStats()
        TouchDiagnostics.log(
            "shuffle stop reason=$reason frames=$diagFrame t=${s?.shuffleTimeSec?.let { TouchDiagnostics.fmt(it) } ?: "?"} " +
                "awake=${s?.awake ?: "?"} contacts=${s?.contacts ?: "?"} " +
                "fps=${Gdx.graphics.framesPerSecond}",
        )
        driver.stop()
        diagFrame = 0
        diagAccumSec = 0f
        diagMaxStepMs = 0f
        diagSlowLogged = false
    }

    /** 셔플 1프레임. inactive면 셔플을 시작한다. */
    fun update(
        dtSec: Float,
        squareLeft: Float,
        squareBottom: Float,
        squareSide: Float,
        tiles: Array<WallBuildAnimTile>
    ) {
        // An inactive driver is started instead of stepped, seeding from current poses whenever
        // any tile has one. The simulation does not advance on this frame.
        if (!driver.active) {
            start(squareLeft, squareBottom, squareSide, tiles, WallBuildAnimTile.anyHasPose(tiles))
            return
        }
        val tStep = System.nanoTime()
        driver.update(dtSec)
        val stepMs = (System.nanoTime() - tStep) / 1_000_000f
        applyPosesToTiles(tiles)

        diagFrame++
        diagAccumSec += dtSec
        if (stepMs > diagMaxStepMs) diagMaxStepMs = stepMs

        // Example: a 25 ms step is slow and logs SLOW once. Later slow steps stay silent until a
        // heartbeat clears diagSlowLogged. With frames of about 0.0167 s, a heartbeat falls
        // roughly every 30 frames.
        val slow = stepMs >= 20f
        val due = diagAccumSec >= 0.5f
        val doLog = (slow && !diagSlowLogged) || diagFrame == 1 || due
        if (doLog) {
            val s = driver.frameStats()
            // When several reasons hold, SLOW takes precedence over first, and first over hb, so a
            // due heartbeat on an unlogged slow frame is labeled SLOW.
            val kind = when {
                slow && !diagSlowLogged -> "SLOW"
                diagFrame == 1 -> "first"
                else -> "hb"
            }
            TouchDiagnostics.log(
                "shuffle $kind frame=$diagFrame dt=${TouchDiagnostics.fmt(dtSec)} stepMs=${fmtMs(stepMs)} " +
                    "maxMs=${fmtMs(diagMaxStepMs)} physMs=${fmtStats(s) { it.stepMs }} " +
                    "sub=${s?.substeps ?: 0} contacts=${s?.contacts ?: 0} " +
                    "awake=${s?.awake ?: 0} grip=${s?.gripCount ?: 0} " +
                    "stroke=${s?.strokeActive == true} budgetCut=${s?.budgetCut == true} " +
                    "t=${s?.let { TouchDiagnostics.fmt(it.shuffleTimeSec) } ?: "?"} " +
                    "fps=${Gdx.graphics.framesPerSecond}",
            )
            if (slow && !diagSlowLogged) diagSlowLogged = true
            // A heartbeat opens a new window by resetting the accumulator, the max step time and
            // the slow flag, while diagFrame keeps counting.
            if (due) {
                diagAccumSec = 0f
                diagMaxStepMs = 0f
                diagSlowLogged = false
            }
        }
    }

    private fun fmtMs(ms: Float): String = String.format("%.1f", ms)

    /**
     * Returns the picked stat with one decimal, or ? when no stats are available.
     */
    private inline fun fmtStats(
        s: WallShuffleDriver.FrameStats?,
        pick: (WallShuffleDriver.FrameStats) -> Float
    ): String = s?.let { fmtMs(pick(it)) } ?: "?"
}
