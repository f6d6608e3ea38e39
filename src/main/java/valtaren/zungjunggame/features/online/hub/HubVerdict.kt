package valtaren.zungjunggame.features.online.hub

/**
 * Outcome of a hit or gesture on the online hub panel. Only BodyScroll overrides
 * settledScrollOffset, so every other verdict reports null.
 */
sealed interface HubVerdict {

    /**
     * The settled `0..1` scroll offset this verdict carries, or `null` if it
     * was not an outer-body scroll.
     */
    val settledScrollOffset: Float? get() = null

    data object Primary : HubVerdict

    data class SetMinOtherHumans(val value: Int) : HubVerdict

    data object CycleRounds : HubVerdict

    data object SetRoundsOne: HubVerdict

    data object SetRoundsTwo: HubVerdict

    data object CycleChicken : HubVerdict

    data object ToggleChicken : HubVerdict

    data object ViewAll : HubVerdict

    /**
     * The offset is carried for the scroll state only; actionFor maps this verdict to no component
     * action.
     */
    data class BodyScroll(override val settledScrollOffset: Float) : HubVerdict

    data object None : HubVerdict

    data object Start : HubVerdict

    data object CancelStart : HubVerdict

    data object Retry : HubVerdict

    data object ViewAttempts : HubVerdict

    /**
     * Open the shadow-ranked reference page.
     */
    data object ShadowRankedReference : HubVerdict
}
