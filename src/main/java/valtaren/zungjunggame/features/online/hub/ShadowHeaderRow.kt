/*
 * Header row type holding a line of text and its height.
 */
package valtaren.zungjunggame.features.online.hub

class ShadowHeaderRow(val text: String, override val height: Float) : ShadowRow
