/*
 * Row type carrying a list of choices and its layout height.
 */
package valtaren.zungjunggame.features.online.hub

class ShadowChoicesRow(
    val options: List<ShadowChoice>,
    override val height: Float
) : ShadowRow
