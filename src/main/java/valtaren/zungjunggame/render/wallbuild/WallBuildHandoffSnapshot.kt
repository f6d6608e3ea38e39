package valtaren.zungjunggame.render.wallbuild

/**
 * 핸드오프 시점의 손 타일과 나머지 타일 pose 스냅샷.
 */
data class WallBuildHandoffSnapshot(
    /** 손 타일들. */
    val hands: List<WallBuildHandoffTile>,
    /** 나머지 라이브 타일들의 pose 목록. */
    val residualLive: List<WallBuildHandoffPose> = emptyList(),
    /** 나머지 데드 타일들의 pose 목록. */
    val residualDead: List<WallBuildHandoffPose> = emptyList(),
) {
    /**
     * Emptiness is judged by hands alone; residual live or dead poses do not make a snapshot
     * non-empty.
     */
    val isEmpty: Boolean get() = hands.isEmpty()

    companion object {
        // Shared instance with no hands and empty residual lists.
        val EMPTY = WallBuildHandoffSnapshot(emptyList())
    }
}
