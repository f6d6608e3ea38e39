/*
 * One ShadowRow with a label, a HubVerdict action, an enabled flag and a height.
 */
package valtaren.zungjunggame.features.online.hub

class ShadowActionRow(
    val label: String,
    val action: HubVerdict,
    val enabled: Boolean,
    override val height: Float,
) : ShadowRow
