package valtaren.zungjunggame.render.wallbuild

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import valtaren.zungjunggame.render.tiles.TileDrawer
import valtaren.zungjunggame.render.tiles.TileEasing
import valtaren.zungjunggame.render.tiles.TilePose

/**
 * One-shot visual handoff from the drill to the demo table.
 *
 * Residual tiles captured in a [WallBuildHandoffSnapshot] are drawn as
 * overlays: dead-wall residue fades out in place, live residue collapses
 * towards the demo wall's center cluster.
 *
 * Lifecycle:
 *   - [start]/[advance]/[draw] inside the motion loop.
 *   - If [advance] is not called, [draw] keeps rendering the start pose.
 *   - [clear] drops the effect.
 */
internal class WallBuildHandoffFx {

    /**
     * collapseToCenter marks live residue, which moves to the to pose; dead residue keeps from ==
     * to and only fades.
     */
    private data class Tile(
        val from: TilePose,
        val to: TilePose,
        val tileType: Int,
        val collapseToCenter: Boolean,
    )

    private var tiles: List<Tile> = emptyList()
    /**
     * Starts at 1, so a fresh instance counts as finished: isRunning is false and draw shows
     * nothing until start.
     */
    private var progress: Float = 1f
    /**
     * Set by [start]; consumed once by [retargetToCenter] so live tiles can
     * adopt the demo wall's real center anchor.
     */
    private var needsCenter: Boolean = false
    /** 0..1 alpha for the end-state marker. */
    var markerAlpha: Float = 1f
        private set

    val isRunning: Boolean get() = progress < 1f && tiles.isNotEmpty()

    fun clear() {
        tiles = emptyList()
        progress = 1f
        markerAlpha = 1f
        needsCenter = false
    }

    /**
     * Start the handoff. [wallCx]/[wallCy] is the demo wall's center-band
     * cluster anchor used as the collapse target.
     * Callers may pass [Float.NaN] to use the average hand position
     * instead (see [retargetToCenter]).
     */
    fun start(
        snapshot: WallBuildHandoffSnapshot,
        wallCx: Float = Float.NaN,
        wallCy: Float = Float.NaN,
    ) {
        val hands = snapshot.hands
        // A NaN anchor falls back to the mean hand center, and to 0 when there are no hands.
        val cx = if (wallCx.isFinite()) wallCx else averageHandCenterX(hands)
        val cy = if (wallCy.isFinite()) wallCy else averageHandCenterY(hands)
        tiles = buildTiles(snapshot, cx, cy)
        progress = 0f
        markerAlpha = 0f
        needsCenter = true
    }

    /**
     * Adopt the demo wall's real center anchor for every live-side tile.
     * Dead-side tiles keep their poses. Only the first call after [start]
     * has an effect.
     */
    fun retargetToCenter(wallCx: Float, wallCy: Float) {
        // Runs at most once per start, because needsCenter is reset here. Only the to poses
        // change; progress is kept, so a mid-run retarget moves where tiles are heading.
        if (!needsCenter || tiles.isEmpty()) return
        needsCenter = false
        var liveI = 0
        tiles = tiles.map { t ->
            if (!t.collapseToCenter) t
            else {
                // Counts only live tiles, matching buildTiles, so each tile keeps the same depth
                // slot 0, 1 or 2.
                val depth = (liveI % 3).toFloat()
                t.copy(to = collapseTarget(t.from, wallCx, wallCy, depth)).also { liveI++ }
            }
        }
    }

    /** @return `true` on the frame the FX completes. */
    fun advance(deltaSec: Float): Boolean {
        // A zero or negative delta never moves the effect backwards, and a finished effect never
        // reports completion twice.
        if (progress >= 1f || deltaSec <= 0f) return false
        // Linear progress; at 0.55 s, a 1/60 s frame adds about 0.03.
        progress = (progress + deltaSec / DURATION_SEC).coerceAtMost(1f)
        // Marker fades in over the last 65% of the run.
        val markerT = ((progress - 0.35f) / 0.65f).coerceIn(0f, 1f)
        markerAlpha = TileEasing.easeOutCubic(markerT)
        // Tiles are dropped and the marker pinned to 1 so the end state does not rest on the
        // easing reaching exactly 1.
        if (progress >= 1f) {
            tiles = emptyList()
            markerAlpha = 1f
            return true
        }
        return false
    }

    fun draw(batch: SpriteBatch, drawer: TileDrawer) {
        if (tiles.isEmpty() || progress >= 1f) return
        // The pose follows eased progress while the fades below use linear progress, so tiles move
        // fast early but fade on a steady clock.
        val u = TileEasing.easeOutCubic(progress)
        for (t in tiles) {
            val pose = poseAt(t, u)
            // Dead tiles are gone by 70%; live tiles stay opaque until 60%
            // and then fade out.
            val alpha = when {
                // Dead residue fades linearly: half alpha at progress 0.35.
                !t.collapseToCenter -> 1f - (progress / 0.70f).coerceIn(0f, 1f)
                progress < 0.60f -> 1f
                else -> 1f - ((progress - 0.60f) / 0.40f).coerceIn(0f, 1f)
            }
            // Skips tiles too faint to see.
            if (alpha < 0.01f) continue
            batch.setColor(1f, 1f, 1f, alpha)
            drawer.drawClosed(batch, pose.x, pose.y, pose.w, pose.h, pose.rotationDeg)
            // Resets the batch tint so later draws are not left translucent.
            batch.setColor(Color.WHITE)
        }
    }

    private fun poseAt(t: Tile, u: Float): TilePose {
        return if (t.collapseToCenter) interpolate(t.from, t.to, u) else t.from
    }

    private fun buildTiles(
        snapshot: WallBuildHandoffSnapshot,
        wallCx: Float,
        wallCy: Float,
    ): List<Tile> {
        val out = ArrayList<Tile>(snapshot.residualLive.size + snapshot.residualDead.size)
        for (p in snapshot.residualDead) {
            // Dead-wall residue stays in place and fades out.
            val pose = poseOf(p)
            out.add(Tile(pose, pose, p.tileType, false))
        }
        var liveI = 0
        for (p in snapshot.residualLive) {
            // Live residue collapses towards the center; each target gets a
            // small depth offset so the tiles read as a small cluster.
            val from = poseOf(p)
            // Cycles depth 0, 1, 2 so at most three offsets stack in the cluster.
            val depth = (liveI % 3).toFloat()
            liveI++
            out.add(Tile(from, collapseTarget(from, wallCx, wallCy, depth), p.tileType, true))
        }
        return out
    }

    private fun collapseTarget(
        from: TilePose,
        wallCx: Float,
        wallCy: Float,
        depth: Float,
    ): TilePose {
        // Small dx/dy steps so residuals overlap as a cluster.
        val dx = -from.w * depth * 0.08f
        val dy = from.h * depth * 0.07f
        // Targets keep the source size and come in with rotation 0, so collapsed tiles end
        // unrotated.
        return TilePose(wallCx + dx, wallCy + dy, 0f, from.w, from.h, false)
    }

    private fun interpolate(from: TilePose, to: TilePose, u: Float): TilePose {
        // Returns the end poses exactly at the ends of the range, and clamps u outside 0..1.
        if (u <= 0f) return from
        if (u >= 1f) return to
        return TilePose(
            x = from.x + (to.x - from.x) * u,
            y = from.y + (to.y - from.y) * u,
            rotationDeg = from.rotationDeg + (to.rotationDeg - from.rotationDeg) * u,
            w = from.w + (to.w - from.w) * u,
            h = from.h + (to.h - from.h) * u,
            false,
        )
    }

    private fun poseOf(p: WallBuildHandoffPose): TilePose =
        TilePose(p.cx, p.cy, p.rot, p.w, p.h, false)

    private fun averageHandCenterX(hands: List<WallBuildHandoffTile>): Float {
        // An empty list returns 0 rather than dividing by zero, which would give NaN.
        if (hands.isEmpty()) return 0f
        var s = 0f
        for (t in hands) s += t.cx
        return s / hands.size
    }

    private fun averageHandCenterY(hands: List<WallBuildHandoffTile>): Float {
        if (hands.isEmpty()) return 0f
        var s = 0f
        for (t in hands) s += t.cy
        return s / hands.size
    }

    companion object {
        const val DURATION_SEC: Float = 0.55f
    }
}
