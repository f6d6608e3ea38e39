/*
 * Tones that choose the text colour of a note row.
 */
package valtaren.zungjunggame.features.online.hub

enum class ShadowTone { Normal, Error, Muted }
