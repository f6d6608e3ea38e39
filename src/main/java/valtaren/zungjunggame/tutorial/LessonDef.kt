package valtaren.zungjunggame.tutorial

/**
 * A single lesson's static definition: an id, a localizable title (the catalog key, not text), the lesson
 * ids it [requires], the [chapterId] it groups under, and a factory for its [ScenarioDef] via [scenario].
 */
data class LessonDef(
    val id: String,
    val titleKey: String,
    val requires: List<String> = emptyList(),
    val chapterId: String = CHAPTER_ORIENT,
    val scenario: () -> ScenarioDef,
) {
    /**
     * Blank ids or keys fail at construction, so a bad lesson table fails on load rather than at
     * lookup; requires entries are not checked here.
     */
    init {
        require(id.isNotBlank()) { "lesson id blank" }
        require(titleKey.isNotBlank()) { "lesson $id titleKey blank" }
        require(chapterId.isNotBlank()) { "lesson $id chapterId blank" }
    }

    companion object {
        /** Chapter ids. */
        const val CHAPTER_ORIENT = "orient"
        const val CHAPTER_HANDS = "hands"
        const val CHAPTER_CLAIMS = "claims"
        const val CHAPTER_KONGS = "kongs"
        const val CHAPTER_MOVES = "moves"
    }
}
