/*
 * Snapshot of the game and UI flags that gate keys in KeyboardArbiter; the last four default to
 * off or null, so callers may omit them.
 */
package valtaren.zungjunggame.input

import valtaren.zungjunggame.engine.Choice

internal data class KeyboardContext(
    val textFieldActive: Boolean,
    val gameActive: Boolean,
    val allowHint: Boolean,
    val allowNextHand: Boolean,
    val referenceVisible: Boolean,
    val scoreTableVisible: Boolean,
    val canDiscardDrawnTile: Boolean = false,
    val unambiguousClaim: Choice? = null,
    val nonHuDecline: Choice? = null,
    val nextHandReady: Boolean = false,
)
