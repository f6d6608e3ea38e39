/*
 * Component that paints through paintSpace, handed its children; plain draw does nothing.
 */
package valtaren.zungjunggame.ui

interface SpaceProvider : Component {
    override fun draw(frame: Frame, canvas: Canvas) = Unit
    fun paintSpace(frame: Frame, layout: Layout, canvas: Canvas, children: SpaceChildren)
}
