/*
 * Works out where overlay panels fit on screen. available shrinks the screen by the safe-area
 * insets plus a margin and returns a Rect. The other functions size, place or split panels inside
 * that Rect. Sizes are floored at 1 so the coerceIn ranges used later never have a maximum below
 * their minimum, which would throw.
 */
package valtaren.zungjunggame.render.ui

import valtaren.zungjunggame.platform.SafeArea
import valtaren.zungjunggame.render.fonts.Fonts

object OverlayViewport {
    const val MARGIN_DP = 12f

    fun available(
        screenW: Float,
        screenH: Float,
        safe: SafeArea.Insets = SafeArea.current(),
        marginPx: Float = Fonts.px(MARGIN_DP),
    ): Rect {
        val left = (safe.left + marginPx).coerceAtLeast(0f)
        val bottom = (safe.bottom + marginPx).coerceAtLeast(0f)
        val right = (screenW - safe.right - marginPx).coerceAtMost(screenW)
        val top = (screenH - safe.top - marginPx).coerceAtMost(screenH)
        // Width and height are at least 1, which keeps clampSize's coerceIn(1f, …) ranges valid
        // even on a tiny or fully inset screen.
        return Rect(left, bottom, (right - left).coerceAtLeast(1f), (top - bottom).coerceAtLeast(1f))
    }

    fun clampSize(desiredW: Float, desiredH: Float, avail: Rect): Pair<Float, Float> =
        desiredW.coerceIn(1f, avail.width) to desiredH.coerceIn(1f, avail.height)

    fun placeCentered(panelW: Float, panelH: Float, avail: Rect): Pair<Float, Float> {
        // Raising maxLeft and maxBottom to the area's left and bottom keeps coerceIn valid when
        // the panel is larger than the area. The panel is then pinned to the left or bottom edge.
        // For example, an area with left 12 and width 100 and a panel 150 wide gives a centred
        // left of -13, and it is placed at 12.
        val maxLeft = (avail.right - panelW).coerceAtLeast(avail.left)
        val maxBottom = (avail.top - panelH).coerceAtLeast(avail.bottom)
        val left = (avail.left + (avail.width - panelW) * 0.5f).coerceIn(avail.left, maxLeft)
        val bottom = (avail.bottom + (avail.height - panelH) * 0.5f).coerceIn(avail.bottom, maxBottom)
        return left to bottom
    }

    data class StickyFit(
        val cardH: Float,
        val bodyViewH: Float,
        val maxScrollY: Float,
        val totalH: Float,
    )

    /**
     * Splits the available height between a fixed chrome, a scrollable body and a footer. The card
     * shrinks to fit but never below the chrome height, unless the chrome alone exceeds the room.
     * For example, available 500, chrome 100, body 600 and footer 50 give cardH 450, bodyViewH
     * 350, maxScrollY 250 and totalH 500.
     */
    fun fitSticky(
        availableH: Float,
        chromeH: Float,
        bodyContentH: Float,
        footerH: Float = 0f,
    ): StickyFit {
        val footer = footerH.coerceAtLeast(0f)
        val chrome = chromeH.coerceAtLeast(0f)
        val body = bodyContentH.coerceAtLeast(0f)
        val room = availableH.coerceAtLeast(1f)
        val maxCardH = (room - footer).coerceAtLeast(1f)
        val desiredCardH = chrome + body
        val cardH = desiredCardH.coerceAtMost(maxCardH).coerceAtLeast(chrome.coerceAtMost(maxCardH))
        val bodyViewH = (cardH - chrome).coerceAtLeast(0f)
        val maxScrollY = (body - bodyViewH).coerceAtLeast(0f)
        return StickyFit(cardH, bodyViewH, maxScrollY, cardH + footer)
    }

    /**
     * Takes the smallest of the desired width, the available width and the screen width less
     * minGapPx, and never returns less than 1.
     */
    fun maxPanelWidth(desiredFractionW: Float, avail: Rect, screenW: Float, minGapPx: Float): Float =
        kotlin.math.max(1f, minOf(desiredFractionW, avail.width, (screenW - minGapPx).coerceAtLeast(1f)))

    data class Rect(
        val left: Float,
        val bottom: Float,
        val width: Float,
        val height: Float,
    ) {
        val right: Float get() = left + width
        val top: Float get() = bottom + height
    }
}
