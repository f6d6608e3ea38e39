/*
 * Pairs a seat number with a kind string for sending over the wire.
 */
package valtaren.zungjunggame.net

data class ClaimBidderWire(val seat: Int, val kind: String)
