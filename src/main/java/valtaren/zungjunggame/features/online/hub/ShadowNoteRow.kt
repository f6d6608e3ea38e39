/*
 * Note row type carrying text, a display tone and its height.
 */
package valtaren.zungjunggame.features.online.hub

class ShadowNoteRow(
    val text: String,
    val tone: ShadowTone,
    override val height: Float
) : ShadowRow
