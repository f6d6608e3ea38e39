/*
 * Pairs one rounds option's rectangle with its rounds value, which may be null.
 */
package valtaren.zungjunggame.features.local

import valtaren.zungjunggame.ui.Rect

data class NewGameSetupRoundGeometry(val rect: Rect, val roundsValue: Int?)
