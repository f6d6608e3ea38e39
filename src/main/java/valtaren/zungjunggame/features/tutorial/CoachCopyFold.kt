package valtaren.zungjunggame.features.tutorial

import kotlin.math.abs

/**
 * Pull tab that folds the coach's copy band on a board-overlay beat.
 *
 * The tab hangs from the band's lower edge. A tap toggles [shown]; [reveal] eases toward it in
 * [advance] (1 = band open, 0 = band folded up off the top so the table under it shows). A drag
 * past the slop slides the tab along the edge instead, and the slide is kept as a fraction of the
 * travel so it survives resizes. [place] lays the tab out each frame and returns the band's shift.
 */
class CoachCopyFold {
    var left = 0f
        private set
    var bottom = 0f
        private set
    var w = 0f
        private set
    var h = 0f
        private set

    /** Target state: true = copy band open, false = folded away. */
    var shown = true
        private set

    /** Progress toward [shown], 0 folded .. 1 open. */
    var reveal = 1f
        private set

    /** Tab position along the edge as a fraction of its travel (0 = left, 1 = right). */
    private var tabXFrac = 0.5f
    /** Design-to-world scale and screen width from the last [place], for the slop and the travel. */
    private var scale = 1f
    private var screenW = 0f
    private var pressed = false
    private var dragLastX = Float.NaN
    private var dragMoved = false

    /**
     * The reveal value the tween moves toward.
     */
    private val target: Float get() = if (shown) 1f else 0f

    fun contains(worldX: Float, worldY: Float): Boolean =
        w > 0f && h > 0f &&
            worldX >= left && worldX <= left + w &&
            worldY >= bottom && worldY <= bottom + h

    /** True while the fold tween on an overlay beat has not reached [shown]. */
    fun animating(boardOverlay: Boolean): Boolean = boardOverlay && reveal != target

    /** Steps the fold tween; off an overlay beat the fold snaps to its target. */
    fun advance(dtSec: Float, boardOverlay: Boolean) {
        if (!boardOverlay) {
            reveal = target
            return
        }
        // A zero or negative frame time leaves the fold where it is.
        if (dtSec <= 0f || reveal == target) return
        // With dt 0.016 the step is about 0.057, so a full fold takes roughly 18 frames.
        val step = dtSec / FOLD_ANIM_SEC
        reveal = if (reveal < target) (reveal + step).coerceAtMost(target)
        else (reveal - step).coerceAtLeast(target)
    }

    /** Opens the band at once (a new scene always arrives with its copy showing). */
    fun snapOpen() {
        shown = true
        reveal = 1f
    }

    /** Drops any press in progress; the fold and the tab position stay. */
    fun cancel() {
        pressed = false
        dragLastX = Float.NaN
        dragMoved = false
    }

    /** @return true when the press lands on the tab, which then owns the gesture. */
    fun onDown(worldX: Float, worldY: Float): Boolean {
        // Clears any earlier press, so a miss leaves nothing pressed.
        cancel()
        if (!contains(worldX, worldY)) return false
        pressed = true
        dragLastX = worldX
        return true
    }

    /** Slides the tab along the edge once the pointer has moved past the slop. */
    fun onDrag(worldX: Float) {
        if (!pressed || dragLastX.isNaN() || worldX.isNaN()) return
        val dx = worldX - dragLastX
        // Movement under the slop is ignored, so a small jitter still counts as a tap.
        if (abs(dx) >= DRAG_SLOP_DP * scale) dragMoved = true
        if (!dragMoved) return
        val range = travel()
        left = (left + dx).coerceIn(0f, range)
        // With almost no travel the fraction falls back to centre.
        tabXFrac = if (range > 0.5f) left / range else 0.5f
        dragLastX = worldX
    }

    /**
     * Ends a tab press: an undragged release on the tab toggles [shown].
     * @return null when the tab did not own the press, else whether the fold was toggled.
     */
    fun onUp(worldX: Float, worldY: Float): Boolean? {
        if (!pressed) return null
        // A tap also needs the release to land on the tab.
        val tap = !dragMoved && contains(worldX, worldY)
        cancel()
        if (tap) shown = !shown
        return tap
    }

    /**
     * Lays out the tab for this frame and returns the copy band's vertical shift: 0 when open,
     * up to the band's height (band pushed off the top) when folded. [eased] is the eased
     * [reveal]. The tab hangs below the shifted edge, never below [buttonBandTop]; without a copy
     * band there is no tab and no shift.
     */
    fun place(
        hasCopyBand: Boolean,
        screenW: Float,
        screenH: Float,
        copyScrimBottom: Float,
        buttonBandTop: Float,
        uiScale: Float,
        eased: Float,
    ): Float {
        scale = uiScale
        this.screenW = screenW
        if (!hasCopyBand) {
            w = 0f
            h = 0f
            return 0f
        }
        // The width is capped at the screen width so travel never goes negative.
        w = (TAB_W_DP * uiScale).coerceAtMost(screenW)
        h = TAB_H_DP * uiScale
        // For screenH 1000, copyScrimBottom 800 and eased 0.25, the shift is 200 * 0.75 = 150.
        val shift = (screenH - copyScrimBottom).coerceAtLeast(0f) * (1f - eased.coerceIn(0f, 1f))
        val edge = (copyScrimBottom + shift).coerceIn(0f, screenH)
        // left is rebuilt from the fraction each frame, so a resize keeps the tab's relative spot.
        left = tabXFrac * travel()
        // The tab never drops into the button band.
        bottom = (edge - h).coerceAtLeast(buttonBandTop)
        return shift
    }

    private fun travel(): Float = (screenW - w).coerceAtLeast(0f)

    private companion object {
        const val FOLD_ANIM_SEC = 0.28f
        const val DRAG_SLOP_DP = 8f
        /** Tab size in design px; the ratio matches the handle texture in [CoachCopyScrim]. */
        const val TAB_W_DP = 64f
        const val TAB_H_DP = 30f
    }
}
