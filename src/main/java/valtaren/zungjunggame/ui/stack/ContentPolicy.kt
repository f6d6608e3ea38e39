package valtaren.zungjunggame.ui.stack

/**
 * What a layer draws behind/below itself. [ProvidesSpace] layers provide a
 * space; [InSpace] layers draw inside one.
 */
sealed interface ContentPolicy {
  /**
   * The default policy: the layer neither provides a space nor draws inside one.
   */
  data object Normal : ContentPolicy

  /** This layer provides a space for [InSpace] layers. */
  data object ProvidesSpace : ContentPolicy

  /** Draws inside a parent [ProvidesSpace], told which [band]. */
  data class InSpace(val band: Int = 0) : ContentPolicy
}
