package valtaren.zungjunggame.features.online.hub

/**
 * A `label | value` cycle row; tapping it emits [action].
 */
class ShadowToggleRow(
    val label: String,
    val value: String,
    val action: HubVerdict,
    override val height: Float,
) : ShadowRow
