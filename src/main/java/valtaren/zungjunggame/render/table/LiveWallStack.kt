package valtaren.zungjunggame.render.table

import valtaren.zungjunggame.render.tiles.TileEasing

/** Tracks how many wall backs are shown and animates single-card departures. */
internal class LiveWallStack {
    private var shiftFrom = 0
    private var shiftTo = 0
    private var shown = -1
    private var previousCount = -1
    private var shiftU = 1f

    fun reset() {
        shown = -1
        previousCount = -1
        shiftFrom = 0
        shiftTo = 0
        shiftU = 1f
    }

    fun willDepartOne(liveWallSize: Int): Boolean {
        val prev = previousCount
        if (prev < 0) return false
        return prev - liveWallSize == 1
    }

    fun sync(liveWallSize: Int, spawnedFromWall: Int) {
        val count = liveWallSize.coerceAtLeast(0)
        // Taken is 0 on the first sync and never negative, so a wall that grows or is first seen
        // never starts a departure.
        val taken = if (previousCount < 0) 0 else (previousCount - count).coerceAtLeast(0)
        previousCount = count
        val target = minOf(count, MAX_STACK)

        if (shown < 0) {
            shown = target
            shiftU = 1f
            return
        }

        // Only a draw of exactly one tile that spawned exactly one tile from the wall is animated;
        // any other change snaps to the target.
        if (taken == 1 && spawnedFromWall == 1) {
            // A shift still running is completed at once so the new departure starts from its end
            // state.
            if (shiftU < 1f) {
                shown = shiftTo
                shiftU = 1f
            }
            // While the wall holds three or more, the stack stays at MAX_STACK yet still animates,
            // the rear back refilling.
            if (isSingleDeparture(shown, target)) {
                shiftFrom = shown
                shiftTo = target
                shiftU = 0f
                return
            }
        }

        // A shift toward the same target is still running; let it finish.
        if (shiftU < 1f && taken == 0 && target == shiftTo) {
            return
        }

        shown = target
        shiftU = 1f
    }

    fun isShifting(): Boolean = shiftU < 1f

    fun advance(dt: Float, durationSec: Float) {
        if (shiftU >= 1f || dt <= 0f) return
        // The duration is floored so a zero or negative value finishes the shift in one step
        // instead of dividing by zero.
        val d = durationSec.coerceAtLeast(0.0001f)
        shiftU = (shiftU + dt / d).coerceAtMost(1f)
        if (shiftU >= 1f) shown = shiftTo
    }

    fun cards(): List<WallStackCard> = if (shiftU < 1f) {
        shiftCards(shiftFrom, shiftTo, shiftU)
    } else {
        restCards(shown.coerceAtLeast(0))
    }

    internal companion object {
        const val MAX_STACK = 3

        private fun isSingleDeparture(before: Int, after: Int): Boolean {
            if (before <= 0) return false
            if (before == MAX_STACK && after == MAX_STACK) return true
            return after == before - 1
        }

        /** Resting stack: [shown] cards, at depths 0 … shown-1, full opacity. */
        fun restCards(shown: Int): List<WallStackCard> {
            val n = shown.coerceIn(0, MAX_STACK)
            return List(n) { depth ->
                WallStackCard(depth.toFloat(), 1f)
            }
        }

        /**
         * Shift animation ([u] 0→1): the remaining cards move one depth forward;
         * a new back fades in at the rear when the stack keeps its depth.
         */
        fun shiftCards(before: Int, after: Int, u: Float): List<WallStackCard> {
            val e = TileEasing.easeOutCubic(u)
            val lower = (before - 1).coerceAtLeast(0)
            // Going 3 to 3 keeps two cards moving forward; going 2 to 1 keeps one.
            val remain = minOf(lower, after.coerceAtLeast(0))
            val out = ArrayList<WallStackCard>(remain + 1)
            for (i in 0 until remain) {
                val from = (i + 1).toFloat()
                val to = i.toFloat()
                out.add(WallStackCard((from + (to - from) * e), 1f))
            }
            // Rear slot fades in when more cards remain than move forward.
            if (after > lower && e > 0f) {
                out.add(WallStackCard((before - 1).toFloat(), e))
            }
            return out
        }
    }
}
