/*
 * Tracks two independent wall-stack highlight animations, a count reveal and a take-7 reveal, each
 * with a visibility flag, a revealed-stack count and a pulse phase. begin* or setTake7Full
 * switches one on, and clear* resets it. The update* methods advance elapsed time each tick and
 * reveal one more stack every 0.16 s. The is*Highlighted methods then answer, per tile, whether it
 * sits in a revealed stack, using a slot-to-tile lookup supplied by the caller.
 */
package valtaren.zungjunggame.render.wallbuild

/** 스택 밝기 연출 상태(카메라 무관, 틱만 진행). */
internal class WallBuildStackHighlights {

    var showCount = false
        private set
    var countStacksTarget = 0
        private set
    var countStacksRevealed = 0
        private set
    var countPulsePhase = 0f
        private set

    var showTake7 = false
        private set
    var take7StacksRevealed = 0
        private set
    var take7PulsePhase = 0f
        private set

    /**
     * Elapsed reveal time is zeroed by begin and clear, so each reveal restarts from zero stacks.
     */
    private var countRevealElapsed = 0f
    private var take7RevealElapsed = 0f

    fun clearCount() {
        showCount = false
        countStacksTarget = 0
        countStacksRevealed = 0
        countRevealElapsed = 0f
        countPulsePhase = 0f
    }

    fun beginCount(stackCountOrZero: Int) {
        countRevealElapsed = 0f
        countPulsePhase = 0f
        countStacksTarget = stackCountOrZero
        countStacksRevealed = 0
        showCount = true
    }

    fun clearTake7() {
        showTake7 = false
        take7StacksRevealed = 0
        take7RevealElapsed = 0f
        take7PulsePhase = 0f
    }

    fun beginTake7Reveal() {
        take7RevealElapsed = 0f
        take7PulsePhase = 0f
        take7StacksRevealed = 0
        showTake7 = true
    }

    fun setTake7Full() {
        showTake7 = true
        // Jumps straight to seven stacks without touching elapsed time or phase, and updateTake7
        // then makes no further reveal progress.
        take7StacksRevealed = 7
    }

    fun updateCount(dtSec: Float, diceAtRest: Boolean, diceSum: Int) {
        // The phase advances 2π every 1.25 s and wraps into [0, 2π), whether or not anything is
        // revealing. For example, a dt of 0.25 s adds about 1.257 rad.
        countPulsePhase = (countPulsePhase + TWO_PI / PULSE_PERIOD_SEC * dtSec) % TWO_PI

        // A target of zero or less means the count started before the dice sum was known. Nothing
        // is revealed until the dice rest, when the sum, clamped to 2..12, becomes the target and
        // the reveal restarts.
        if (countStacksTarget <= 0) {
            if (!diceAtRest) return
            countStacksTarget = diceSum.coerceIn(2, 12)
            countStacksRevealed = 0
            countRevealElapsed = 0f
        }
        if (countStacksRevealed >= countStacksTarget) return
        countRevealElapsed += dtSec
        // Example: after 0.5 s, 0.5 / 0.16 = 3.125, so three stacks show. The count never exceeds
        // the target.
        val steps = (countRevealElapsed / COUNT_STACK_REVEAL_SEC).toInt()
        countStacksRevealed = steps.coerceIn(0, countStacksTarget)
    }

    fun updateTake7(dtSec: Float, breakStackCount: Int) {
        take7PulsePhase = (take7PulsePhase + TWO_PI / PULSE_PERIOD_SEC * dtSec) % TWO_PI
        // Without a break position the reveal makes no progress, although the pulse still moves.
        if (breakStackCount <= 0) return
        if (take7StacksRevealed >= 7) return
        take7RevealElapsed += dtSec
        val steps = (take7RevealElapsed / TAKE7_STACK_REVEAL_SEC).toInt()
        take7StacksRevealed = steps.coerceIn(0, 7)
    }

    /** 카운트 밝은 스택: 0번 면, along 큰 칸부터 순차. */
    fun isCountHighlighted(tileIndex: Int, tileInSlot: (Int) -> Int): Boolean {
        if (!showCount || countStacksRevealed <= 0) return false
        for (k in 0 until countStacksRevealed) {
            // Stack k maps to side 0 at along 16 − k on floors 0 and 1, so the first revealed
            // stack is along 16, then along 15, and so on.
            val along = 16 - k
            for (floor in 0..1) {
                val s = WallSlotLayout.slotId(0, along, floor)
                if (tileInSlot(s) == tileIndex) return true
            }
        }
        return false
    }

    /** 7패 밝은 스택: [WallSlotLayout.take7Stack] 순서로 순차. */
    fun isTake7Highlighted(tileIndex: Int, breakStackCount: Int, tileInSlot: (Int) -> Int): Boolean {
        if (!showTake7 || take7StacksRevealed <= 0 || breakStackCount <= 0) return false
        for (k in 0 until take7StacksRevealed) {
            // A k for which take7Stack returns null is skipped but still uses up one of the
            // revealed stacks.
            val (side, along) = WallSlotLayout.take7Stack(breakStackCount, k) ?: continue
            for (floor in 0..1) {
                val s =WallSlotLayout.slotId(side, along, floor)
                if (tileInSlot(s) == tileIndex) return true
            }
        }
        return false
    }

    companion object {
        private const val TWO_PI = 6.2831855f
        private const val PULSE_PERIOD_SEC = 1.25f

        const val COUNT_STACK_REVEAL_SEC = 0.16f
        const val TAKE7_STACK_REVEAL_SEC = 0.16f
    }
}
