package valtaren.zungjunggame.render.table

import valtaren.zungjunggame.render.tiles.SlotKey
import valtaren.zungjunggame.render.tiles.SlotKind
import valtaren.zungjunggame.session.table.DiscardOrigin

/** Resolve engine discard origin to a [SlotKey]. */
fun DiscardOrigin.toSlotKey(): SlotKey =
    if (slot < 0) SlotKey(SlotKind.Drawn, seat, 0)
    else SlotKey(SlotKind.Hand, seat, slot)
