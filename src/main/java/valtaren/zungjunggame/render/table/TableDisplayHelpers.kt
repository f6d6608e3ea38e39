/*
 * Converts a seat's tile placement into a slot key, mapping each layout region to the slot kind of
 * the same name.
 */
package valtaren.zungjunggame.render.table

import valtaren.zungjunggame.render.seats.PlayerAreaLayout
import valtaren.zungjunggame.render.tiles.SlotKey
import valtaren.zungjunggame.render.tiles.SlotKind

internal fun slotKeyFor(seat: Int, p: PlayerAreaLayout.TilePlacement): SlotKey {
    // Because this when is an exhaustive expression with no else branch, a new region fails
    // compilation until it is mapped here.
    val kind = when (p.region) {
        PlayerAreaLayout.Region.Hand -> SlotKind.Hand
        PlayerAreaLayout.Region.Drawn -> SlotKind.Drawn
        PlayerAreaLayout.Region.Meld -> SlotKind.Meld
        PlayerAreaLayout.Region.River -> SlotKind.River
    }
    return SlotKey(kind, seat, p.regionIndex, p.regionSubIndex)
}
