package valtaren.zungjunggame.session.hosts

/**
 * Free-play menu that the host can only hide.
 */
interface FreePlayMenuPort {
    fun hide()
}
