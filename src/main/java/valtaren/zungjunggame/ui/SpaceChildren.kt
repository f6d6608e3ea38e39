package valtaren.zungjunggame.ui

interface SpaceChildren {
    /**
     * Paints the children for the given band.
     */
    fun paint(band: Int)
}
