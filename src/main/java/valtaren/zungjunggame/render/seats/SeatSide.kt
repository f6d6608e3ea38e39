package valtaren.zungjunggame.render.seats

/**
 * Which of the four table edges a seat sits on. Each side's frame is the
 * "bottom" frame rotated by a quarter turn per seat.
 */
enum class SeatSide(val rotationDeg: Float) {
    /**
     * Right and Left use opposite signs, so each frame is a quarter turn from Bottom in its own
     * direction.
     */
    Bottom(0f), Right(90f), Opposite(180f), Left(-90f);

    /**
     * Converts a seat-local `(localX, localY)` pair — `localX` along the edge, `localY`
     * positive going in toward the center — to a world `(x, y)` pair, given the table's
     * screen bounds and the seat's [edgeInset].
     */
    fun localToWorld(lx: Float, ly: Float, screenW: Float, screenH: Float, edgeInset: Float): Pair<Float, Float> {
        val cx = screenW * 0.5f
        val cy = screenH * 0.5f
        return when (this) {
            Bottom -> cx + lx to edgeInset + ly
            // On Right, local Y points left (inward) and local X points up the screen.
            Right -> screenW - edgeInset - ly to cy + lx
            Opposite -> cx - lx to screenH - edgeInset - ly
            Left -> edgeInset + ly to cy - lx
        }
    }

    /**
     * Rotation applied to the seat label glyphs: the bottom and opposite labels are
     * horizontal; side labels are turned a quarter toward their edge.
     */
    val labelRotationDeg: Float
        get() = when (this) {
            Bottom, Opposite -> 0f
            // The side glyphs turn the opposite way to their frames, so the text reads toward
            // their own edge.
            Right -> -90f
            Left -> 90f
        }

    companion object {
        /**
         * Maps a relative seat position (taken mod 4; 0=self, 1=right, 2=across,
         * 3=left) to its seat side.
         */
        fun forRelativeSeat(relativeSeat: Int): SeatSide = when (relativeSeat and 3) {
            0 -> Bottom
            1 -> Right
            2 -> Opposite
            else -> Left
        }
    }
}
