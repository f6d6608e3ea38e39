/*
 * One tile of a laid-out meld: its type, face-up flag and rotation.
 */
package valtaren.zungjunggame.session.table

data class MeldTile(val tileType: Int, val open: Boolean, val rotated: Boolean)
