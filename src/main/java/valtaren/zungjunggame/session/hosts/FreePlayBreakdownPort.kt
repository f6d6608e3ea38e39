/*
 * Port through which the host can show or hide the breakdown view; the host only ever hides it.
 */
package valtaren.zungjunggame.session.hosts

interface FreePlayBreakdownPort {
    fun show()

    fun hide()
}
