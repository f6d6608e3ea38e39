/*
 * Holds one tile's animation state: the pose now drawn (centre, size, rotation, open flag), a
 * from-pose captured when an ease starts, and a to-pose recorded by setTarget. The usual order is
 * setTarget, then beginEaseFromCurrent, then advance once per frame until elapsed reaches
 * duration; snapToTarget jumps straight to the target instead. The companion checks whole tile
 * arrays for visible size and for tiles piled onto few spots.
 */
package valtaren.zungjunggame.render.wallbuild

import valtaren.zungjunggame.render.tiles.TileEasing

import java.util.HashSet

/**
 * 애니로 이동하는 단일 타일 상태.
 */
class WallBuildAnimTile(
    val type: Int,
    val copy: Int,
    var open: Boolean = true,
    var cx: Float = 0f,
    var cy: Float = 0f,
    var w: Float = 20f,
    var h: Float = 28f,
    var rot: Float = 0f,
    var fromCx: Float = 0f,
    var fromCy: Float = 0f,
    var fromW: Float = 20f,
    var fromH: Float = 28f,
    var fromRot: Float = 0f,
    var fromOpen: Boolean = true,
    var toCx: Float = 0f,
    var toCy: Float = 0f,
    var toW: Float = 20f,
    var toH: Float = 28f,
    var toRot: Float = 0f,
    var toOpen: Boolean = true,
    var elapsed: Float = 1f,
    var duration: Float = 0.45f,
    var stackFloor: Int = 0,
) {
    /**
     * Both sides must exceed 1, so the 20 by 28 defaults count as posed.
     */
    val hasPose: Boolean get() = w > 1f && h > 1f

    /** 목표 좌표에 이미 도착 (무빙 구간 없음). */
    val atTarget: Boolean get() = cx == toCx && cy == toCy

    /** 무빙 보간이 끝남 — 좌표가 목표와 달라도 '결국 제자리'로 무빙을 풀어도 됨. */
    val motionSettled: Boolean get() = elapsed >= duration

    /**
     * Only the destination is stored; the drawn pose changes on advance or snapToTarget, and
     * stackFloor keeps its value when omitted.
     */
    fun setTarget(
        cx: Float, cy: Float, w: Float, h: Float, rot: Float, open: Boolean,
        stackFloor: Int = this.stackFloor,
    ) {
        toCx = cx
        toCy = cy
        toW = w
        toH = h
        toRot = rot
        toOpen = open
        this.stackFloor = stackFloor
    }

    /**
     * Starting from the current pose lets an ease begun mid-flight continue without a jump.
     */
    fun beginEaseFromCurrent(duration: Float) {
        this.duration = duration
        fromCx = cx
        fromCy = cy
        fromW = w
        fromH = h
        fromRot = rot
        fromOpen = open
        elapsed = 0f
    }

    /**
     * Setting elapsed to duration makes motionSettled true, so a later advance keeps the tile on
     * target.
     */
    fun snapToTarget() {
        cx = toCx
        cy = toCy
        w = toW
        h = toH
        rot = toRot
        open = toOpen
        fromOpen = toOpen
        elapsed = duration
    }

    fun advance(dtSec: Float) {
        elapsed += dtSec
        // While elapsed stays negative the pose is left untouched.
        if (elapsed < 0f) return
        // The pose copies the target exactly and elapsed clamps at duration, so atTarget and
        // motionSettled both hold afterwards.
        if (elapsed >= duration) {
            cx = toCx
            cy = toCy
            w = toW
            h = toH
            rot = toRot
            open = toOpen
            elapsed = duration
            return
        }
        // For example, elapsed 0.15 of duration 0.45 passes a fraction of 1/3 to easeOutCubic.
        val u = TileEasing.easeOutCubic(elapsed / duration.coerceAtLeast(0.0001f))
        cx = TileEasing.lerp(fromCx, toCx, u)
        cy = TileEasing.lerp(fromCy, toCy, u)
        w = TileEasing.lerp(fromW, toW, u)
        h = TileEasing.lerp(fromH, toH, u)
        rot = TileEasing.angleLerpDeg(fromRot, toRot, u)
        // The open flag flips in one step once eased progress reaches 0.45.
        open = if (u < 0.45f) fromOpen else toOpen
    }

    companion object {
        fun anyHasPose(tiles: Array<WallBuildAnimTile>): Boolean = tiles.any { it.hasPose }

        /** 폭 있는 타일의 좌표 칸(2 단위)이 45곳 미만이면 한 칸에 겹쳐 쌓인 것으로 본다. */
        fun lookStacked(tiles: Array<WallBuildAnimTile>): Boolean {
            val quant = 2f
            val seen = HashSet<Long>(136)
            var unique = 0
            for (t in tiles) {
                if (t.w < 1f) continue
                // x goes in the high 32 bits and y is xored into the low bits; cx 41, cy 10 give
                // (20 shl 32) xor 5.
                val key = ((t.cx / quant).toLong() shl 32) xor (t.cy / quant).toLong()
                if (seen.add(key)) unique++
            }
            return unique < 45
        }
    }
}
