package valtaren.zungjunggame.render.table

import valtaren.zungjunggame.render.wallbuild.WallBuildHandoffSnapshot

/** One-shot apply request for the table. */
data class TableApply(
    val id: String = "",
    val kind: TableApplyKind = TableApplyKind.None,
    /** Wall-build handoff snapshot, if any. */
    val wallHandoff: WallBuildHandoffSnapshot? = null,
    val humanSeat: Int = 0,
) {
    companion object {
        /**
         * The default instance has kind None and an empty id, standing for no apply request.
         */
        val None = TableApply()
    }
}
