/*
 * Holds one meld's tiles in the order they are laid out.
 */
package valtaren.zungjunggame.session.table

data class MeldGroup(val tiles: List<MeldTile>)
