/*
 * Callback that paints child content for one given band number.
 */
package valtaren.zungjunggame.ui

fun interface SpaceChildren {
    fun paint(band: Int)
}
