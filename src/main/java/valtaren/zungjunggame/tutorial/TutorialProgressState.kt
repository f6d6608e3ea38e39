package valtaren.zungjunggame.tutorial

/**
 * 튜토리얼 진행 상태.
 * @param completed 완료한 레슨 ID
 * @param started   시작한 레슨 ID
 */
data class TutorialProgressState(
    val completed: Set<String> = emptySet(),
    val started: Set<String> = emptySet(),
) {
    companion object {
        /**
         * This is the key's default when no progress is saved.
         */
        val EMPTY = TutorialProgressState()
    }
}
