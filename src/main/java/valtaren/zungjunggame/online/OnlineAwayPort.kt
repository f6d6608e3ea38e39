package valtaren.zungjunggame.online

/**
 * Hides and restores the online UI while the user is away from it.
 */
interface OnlineAwayPort {
    /** Hide the online UI. */
    fun hide()

    /** Show the online UI again. */
    fun show()
}
