/*
 * Row type pairing text and its width with an action and a height.
 */
package valtaren.zungjunggame.features.online.hub

class ShadowDescriptionRow(
    val text: String,
    val textWidth: Float,
    val action: HubVerdict,
    override val height: Float
) : ShadowRow
