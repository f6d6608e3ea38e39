/*
 * Presents several chrome blocks as one target: a hit test passes if any child hits, and the owner
 * field routes the rest of a gesture to one child. Owner is set when a child captures a press and
 * cleared on up or cancel.
 */
package valtaren.zungjunggame.render.ui

/**
 * Stack several [ParkableChrome] blocks as one pointer target.
 *
 * Each pointer-down picks the first child under the finger; drag/up go to that child only.
 */
class ParkChromeGroup(private val blocks: List<ParkableChrome>) : ParkableChrome {
    private var owner: ParkableChrome? = null

    override val parkChromeLabel: String
        get() = owner?.parkChromeLabel ?: "board-chrome"

    val parking: Boolean get() = owner != null

    override fun hitsParkChrome(worldX: Float, worldY: Float): Boolean =
        blocks.any { it.hitsParkChrome(worldX, worldY) }

    override fun onParkPointerDown(worldX: Float, worldY: Float): Boolean {
        val hit = blocks.firstOrNull { it.hitsParkChrome(worldX, worldY) } ?: return false
        // A child that declines the press leaves owner unset, and later children that also hit are
        // not tried.
        if (!hit.onParkPointerDown(worldX, worldY)) return false
        owner = hit
        return true
    }

    override fun onParkPointerDrag(worldX: Float, worldY: Float) {
        owner?.onParkPointerDrag(worldX, worldY)
    }

    override fun onParkPointerUp(worldX: Float, worldY: Float): ParkRelease {
        val target = owner
        if (target == null) return ParkRelease.Tap
        // Owner is cleared before the child answers, so the next press starts fresh.
        owner = null
        return target.onParkPointerUp(worldX, worldY)
    }

    override fun cancelPark() {
        owner?.cancelPark()
        owner = null
    }
}
