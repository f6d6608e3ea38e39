/*
 * One ShadowRow with header text and a link string that has its own width, height and HubVerdict
 * action.
 */
package valtaren.zungjunggame.features.online.hub

class ShadowAttemptsLinkRow(
    val header: String,
    val link: String,
    val action: HubVerdict,
    val linkW: Float,
    val linkH: Float,
    override val height: Float,
) : ShadowRow
