package valtaren.zungjunggame.render.wallbuild

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import valtaren.zungjunggame.render.tiles.TileEasing
import valtaren.zungjunggame.shuffle.ShuffleSimConfig
import valtaren.zungjunggame.shuffle.ShuffleSolverSchedule
import valtaren.zungjunggame.shuffle.TileShuffleSim
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * Wall-build 시연용 shuffle + grip stroke driver.
 *
 * ShuffleSim/Hand/Easing API를 사용하며 다음을 지원한다:
 *  - 임의 seed pose, 임의 tileCount(기본 136)
 *  - ShuffleSimConfig.wallBuildTutorial 사용
 *
 * 좌표는 호출자가 주는 world px를 mm로 환산해 driver 내부 sim에 주입한다.
 */
class WallShuffleDriver(
    private val tableMm: Float,
    private val tileMm: Float,
    private val tileAspect: Float,
    private val tileCount: Int = 136,
    /**
     * 솔버 스케줄. null이면 [detectSolverSchedule]로 플랫폼별 기본값을 쓴다
     * (Android/iOS는 interactive, 그 외는 high).
     */
    var solverSchedule: ShuffleSolverSchedule? = null,
) {
    /** world px — 테이블 중심. setDisplayMap이 채운다. */
    private var originX = 0f

    /** world px — 테이블 중심. px = origin + mm * pxPerMm. */
    private var originY = 0f

    // px per mm — setDisplayMap이 채운다.
    private var pxPerMm = 1f

    private var sim: TileShuffleSim? = null

    private var shuffleTime = 0f
    private var strokeActive = false
    private var strokeElapsed = 0f
    private var strokeDuration = 0.2f
    private var strokeOriginX = 0f
    private var strokeOriginY = 0f
    private var strokeDirX = 1f
    private var strokeDirY = 0f
    private var strokeTravel = 0f

    /** 마지막으로 반영한 palm 위치 — update에서 palm이 밀린 만큼 strokeOrigin도 같이 옮긴다. */
    private var strokePalmX = 0f
    private var strokePalmY = 0f

    /** stroke/배치용 RNG. [reseedRng]로 재시드. 기본 시드 1L. */
    private var rng: Random = Random(1L)

    /** setupFromPoses로 보낼 pose 버퍼 (tile idx 기준). type 기본값은 idx / 4. */
    private val seedXs = FloatArray(tileCount)
    private val seedYs = FloatArray(tileCount)
    private val seedThetas = FloatArray(tileCount)
    private val seedTypes = IntArray(tileCount) { it / 4 }

    /** 셔플 시작 — [seedPoses]가 tileCount개 이상이면 그 pose를 sim에 로드하고,
     *  아니면 setupPackedGrid로 배치한다. */
    fun start(seedPoses: Array<SeedPose>?) {
        // 명시 지정하면 그대로, 아니면 플랫폼별 기본값.
        val schedule = solverSchedule ?: detectSolverSchedule()

        val cfg = ShuffleSimConfig.wallBuildTutorial(tileMm, tileMm * tileAspect, tableMm, schedule)
        val s = TileShuffleSim(cfg, tileCount, maxHands = 1)
        sim = s
        strokeActive = false
        strokeElapsed = 0f
        strokeTravel = 0f
        if (seedPoses != null && seedPoses.size >= tileCount) {
            // seedPoses를 sim mm frame으로 변환 후 setupFromPoses로 그대로 주입.
            val sp = seedPoses
            val half = tableMm * 0.5f
            // Seeds are clamped to the table half-size minus a margin of just over half a tile, so
            // no tile starts across the table edge.
            val limit = half - tileMm * 0.55f
            // Falls back to a 1:1 scale when setDisplayMap has not set a usable scale, although
            // setDisplayMap already keeps pxPerMm at or above 1e-4.
            val inv = if (pxPerMm > 1e-6f) 1f / pxPerMm else 1f
            for (i in 0 until tileCount) {
                val pose = sp[i]
                val mx = (pose.cx - originX) * inv
                val my = (pose.cy - originY) * inv
                seedXs[i] = mx.coerceIn(-limit, limit)
                seedYs[i] = my.coerceIn(-limit, limit)
                // Degrees to radians.
                seedThetas[i] = pose.rotDeg * 0.017453292f
                seedTypes[i] = pose.type
            }
            s.setupFromPoses(seedXs, seedYs, seedThetas, seedTypes)
        } else {
            // seedPoses 없음 — setupPackedGrid 사전배치.
            s.setupPackedGrid(
                cols = 17, gap = tileMm * 0.06f,
                angleJitter = 0.1f,
                positionJitter = tileMm * 0.04f, rng = rng,
            )
        }

        // 시작 직후 첫 stroke를 건다.
        driveHands(s, 0.016666668f)
    }

    fun stop() {
        sim?.clearHands()
        sim = null
        shuffleTime = 0f
        strokeActive = false
        strokeElapsed = 0f
        strokeTravel = 0f
    }

    /** frame 진단 통계. */
    data class FrameStats(
        val shuffleTimeSec: Float,
        val substeps: Int,
        val contacts: Int,
        val awake: Int,
        val strokeActive: Boolean,
        val gripCount: Int,
        /** 마지막 step의 실제 소요 시간(ms). */
        val stepMs: Float = 0f,
        /** 마지막 step이 예산 때문에 sub-step을 잘랐는가. */
        val budgetCut: Boolean = false,
    )

    /** start의 seedPoses용 타일 pose.
     *  cx/cy는 호출자 좌표계 px이며, setDisplayMap의 origin+pxPerMm으로 sim mm로 역변환된다. */
    data class SeedPose(val cx: Float, val cy: Float, val rotDeg: Float, val type: Int)

    val active: Boolean get() = sim != null

    /** rng 재시드. shuffleTime도 리셋한다. */
    fun reseedRng(seed: Long = System.nanoTime()) {
        // Restarting the RNG also restarts the clock, so a given seed replays the same stroke
        // sequence from time zero.
        rng = Random(seed)
        shuffleTime = 0f
    }

    fun frameStats(): FrameStats? {
        val s = sim ?: return null
        val gripCount = if (s.hands.isEmpty()) 0 else s.hands[0].gripCount
        return FrameStats(
            shuffleTimeSec = shuffleTime,
            substeps = s.lastStepSubsteps,
            contacts = s.lastContactCount,
            awake = s.awakeCount(),
            strokeActive = strokeActive,
            gripCount = gripCount,
            stepMs = s.lastStepMs,
            budgetCut = s.lastStepBudgetCut,
        )
    }

    /** 새 sim에 적용할 스케줄(명시 지정 없으면 detectSolverSchedule). */
    fun resolvedSchedule(): ShuffleSolverSchedule =
        solverSchedule ?: detectSolverSchedule()

    fun setDisplayMap(originPxX: Float, originPxY: Float, tableSidePx: Float) {
        // The origin is the table center, since sim coordinates are centered on the table.
        originX = originPxX + tableSidePx * 0.5f
        originY = originPxY + tableSidePx * 0.5f
        // The table is square, so one scale serves both axes; the floor prevents a divide-by-zero
        // in the inverse mapping used by start.
        pxPerMm = (tableSidePx / tableMm).coerceAtLeast(1e-4f)
    }

    fun update(dtSec: Float) {
        val s = sim ?: return
        shuffleTime += dtSec
        driveHands(s, dtSec)
        s.step(dtSec)
        // stroke 중 palm이 sim 안에서 밀린 만큼 strokeOrigin을 같이 옮겨 경로가 현재 palm에서 이어지게 한다.
        if (strokeActive) {
            val hand = s.hands.getOrNull(0)
            if (hand != null && hand.hasGrip) {
                val palmDx = hand.x - strokePalmX
                val palmDy = hand.y - strokePalmY
                // Only an actual palm displacement shifts the origin, which keeps the stroke path
                // continuous from wherever the sim pushed the hand.
                if (palmDx != 0f || palmDy != 0f) {
                    strokeOriginX += palmDx
                    strokeOriginY += palmDy
                    strokePalmX = hand.x
                    strokePalmY = hand.y
                }
            }
        }
    }

    fun forEachDisplayPose(block: (Int, Float, Float, Float, Float, Float) -> Unit) {
        val s = sim ?: return
        val radToDeg = 57.295776f
        val pxPerMm = pxPerMm
        val w = s.config.tileWidth * pxPerMm
        val h = s.config.tileLength * pxPerMm
        for (i in 0 until tileCount) {
            val t = s.tiles[i]
            block(i, originX + t.x * pxPerMm, originY + t.y * pxPerMm, t.theta * radToDeg, w, h)
        }
    }

    private fun driveHands(s: TileShuffleSim, dtSec: Float) {
        if (s.hands.isEmpty()) return
        val dt = dtSec.coerceAtLeast(1e-4f)
        // A new stroke starts when none is running, or when the sim has dropped the grip
        // mid-stroke; if nothing can be gripped, the hands are left untouched this frame.
        if (!strokeActive || !s.hands[0].hasGrip) {
            if (!beginStroke(s)) return
        }
        strokeElapsed += dt
        val duration = strokeDuration.coerceAtLeast(1e-4f)
        val u = (strokeElapsed / duration).coerceIn(0f, 1f)
        // 속도용 진행도는 0.88에서 잘라 stroke 끝에서도 easing 미분이 0으로 떨어지지 않게 한다.
        val uPos = u
        // Clamping the velocity progress at 0.88 while the position uses the full u keeps the
        // commanded speed above zero near the end of the stroke, where the easing slope would
        // otherwise fall to nothing.
        val uVel = u.coerceAtMost(0.88f)
        val en = TileEasing.easeInOutCubic(uPos)
        // Speed is travel times the easing derivative over duration, so it has units of mm per
        // second; with travel 60 and duration 0.3, a derivative of 1.5 at mid-stroke gives 300.
        val speed = strokeTravel * TileEasing.easeInOutCubicDerivative(uVel) / duration
        val pathX = strokeOriginX + strokeDirX * strokeTravel * en
        val pathY = strokeOriginY + strokeDirY * strokeTravel * en
        strokePalmX = pathX
        strokePalmY = pathY
        // u≥1(release)에서는 속도에 0.22 * strokeTravel/duration floor를 둔다.
        val speedFloor = strokeTravel / duration * 0.22f
        // The floor applies only on the release frame, so released tiles keep at least 22% of the
        // average stroke speed instead of coming to rest.
        val speedWithFloor = if (u >= 1f) maxOf(speed, speedFloor) else speed
        s.setHandMotion(
            0,
            strokePalmX, strokePalmY,
            strokeDirX * speedWithFloor, strokeDirY * speedWithFloor,
        )
        // On release the hand lets go and a new stroke is started in the same frame, so the driver
        // never idles with an active sim unless no cluster can be gripped.
        if (u >= 1f) {
            s.releaseHand(0)
            strokeActive = false
            beginStroke(s)
        }
    }

    /** 압축 cluster를 쥐고 테이블 중심(jitter 포함) 방향으로 새 stroke를 시작한다. 쥘 타일이 없으면 false. */
    private fun beginStroke(s: TileShuffleSim): Boolean {
        val cfg = s.config
        val tL = cfg.tileLength
        val n = s.pickCompactCluster(cfg.strokeGripMax, strokeCluster)
        if (n <= 0) {
            strokeActive = false
            return false
        }
        val gripped = s.gripTiles(0, strokeCluster, n)
        if (gripped <= 0) {
            strokeActive = false
            return false
        }
        val hand = s.hands[0]
        strokeOriginX = hand.x
        strokeOriginY = hand.y
        strokePalmX = hand.x
        strokePalmY = hand.y
        val jitterR = tL * cfg.strokeAimJitterScale
        val angle = rng.nextFloat() * 6.2831855f
        // The square root of a uniform value spreads the aim points evenly over the jitter disk
        // instead of bunching them at the center.
        val jr = jitterR * sqrt(rng.nextFloat())
        val aimX = cfg.tableCenterX + jr * cos(angle)
        val aimY = cfg.tableCenterY + jr * sin(angle)
        var dx = aimX - strokePalmX
        var dy = aimY - strokePalmY
        var len = sqrt(dx * dx + dy * dy)
        // Below this length the direction cannot be normalized reliably, so a random unit vector
        // is used instead.
        if (len < tL * 1e-3f) {
            // 조준점이 손과 거의 겹치면 임의 방향.
            val a2 = rng.nextFloat() * 6.2831855f
            dx = cos(a2)
            dy = sin(a2)
            len = 1f
        }
        val invLen = 1f / len
        strokeDirX = dx * invLen
        strokeDirY = dy * invLen
        val passPast = tL * cfg.strokePastComScale
        val minStroke = cfg.strokeMinLengthScale * tL
        // The stroke runs past the aim point by passPast and is never shorter than minStroke, even
        // when the hand starts near the aim point.
        strokeTravel = max(len + passPast, minStroke)
        // 평균 속도 = (strokeAvgSpeedScale ± strokeAvgSpeedJitter, 최소 4) * tileLength.
        val avgSpeed = (
            cfg.strokeAvgSpeedScale +
                (rng.nextFloat() * 2f - 1f) * cfg.strokeAvgSpeedJitter
        ).coerceAtLeast(4f) * tL
        // The duration follows from travel over average speed but is clamped, so very long or very
        // short strokes get a fixed time and a different speed.
        strokeDuration = (strokeTravel / avgSpeed).coerceIn(
            cfg.strokeMinDuration,
            cfg.strokeMaxDuration,
        )
        strokeElapsed = 0f
        strokeActive = true
        // 시작 위치에서 정지 상태로 손을 놓는다.
        s.setHandMotion(0, strokePalmX, strokePalmY, 0f, 0f)
        return true
    }

    companion object {
        /** 플랫폼별 기본 솔버 스케줄 — Android/iOS는 interactive, 그 외와 Gdx.app이 없을 때는 high. */
        fun detectSolverSchedule(): ShuffleSolverSchedule {
            // Accessing Gdx.app can throw when no libGDX application exists, for example in
            // headless tests; that case is treated as a desktop and gets the high schedule.
            val app = try {
                Gdx.app
            } catch (_: Throwable) {
                null
            }
            if (app == null) return ShuffleSolverSchedule.high
            return when (app.type) {
                Application.ApplicationType.Android,
                Application.ApplicationType.iOS,
                -> ShuffleSolverSchedule.interactive
                else -> ShuffleSolverSchedule.high
            }
        }
    }

    /**
     * Fixed-size index buffer for pickCompactCluster, reused across strokes so beginStroke
     * allocates nothing; it holds at most 10 tile indices per grip.
     */
    private val strokeCluster = IntArray(10)
}
