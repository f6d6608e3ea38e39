package valtaren.zungjunggame.ui.stack

import valtaren.zungjunggame.ui.RouteStateCodec

/**
 * What this Route means — role, input ownership, whether back dismisses it,
 * what it suppresses, and (optionally) what it draws over/behind.
 */
data class LayerSpec(
  val role: LayerRole,
  val ownsInput: Boolean,
  val dismissOnBack: Boolean,
  /** Suppresses automation/actions beneath. */
  val blocksAutomation: Boolean,
  val contextKind: SessionKind?,
  val policy: LayerPolicy,
  /** Fills with the menu surface — not the felt. */
  val menuSurface: Boolean = false,
  val onFelt: Boolean = true,
  val content: ContentPolicy = ContentPolicy.Normal,
  val suppressesConnectCard: Boolean = false,
  /** Set = restore-capable; null = not restorable. */
  val state: RouteStateCodec<*>? = null,
  /** Whether this layer's state is kept rather than rebuilt. Default `false`. */
  val remembersState: Boolean = false,
  /** Whether this layer stays live under an inert cover above it. Default `false`. */
  val ignoreInertCover: Boolean = false,
  /** Whether this layer counts as the player being present. Default `false`. */
  val countsPresence: Boolean = false,
) {
  companion object {
    /**
     * Positional order is role, ownsInput, dismissOnBack, blocksAutomation, contextKind, policy.
     */
    fun defaultsFor(role: LayerRole): LayerSpec = when (role) {
      // A Screen covers what lies beneath and persists, but owns no input.
      LayerRole.Screen -> LayerSpec(role, false, false, false, null, LayerPolicy(Presentation.Opaque, true))
      // Context owns input and is opaque, and is the only default drawn off the felt.
      LayerRole.Context -> LayerSpec(role, true, false, false, null, LayerPolicy(Presentation.Opaque, true),
          onFelt = false)
      // Only Modal dismisses on back and blocks automation beneath it.
      LayerRole.Modal -> LayerSpec(role, true, true, true, null, LayerPolicy(Presentation.Below, true))
      LayerRole.Overlay -> LayerSpec(role, false, false, false, null, LayerPolicy(Presentation.Below, true))
      // Tooltip is the only default that does not persist.
      LayerRole.Tooltip -> LayerSpec(role, false, false, false, null, LayerPolicy(Presentation.Below, false))
    }
  }
}
