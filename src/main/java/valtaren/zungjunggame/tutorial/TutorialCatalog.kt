/*
 * Builds the tutorial campaign once, as an ordered list of lesson definitions. Each one is tagged
 * with a chapter id and the ids of the lessons it requires, and its id and title come from calling
 * its scenario factory. The lookup helpers search that list by id. The navigation helpers take a
 * progress view and work out neighbouring lessons, a resume point and the sidebar rows. List
 * position is the only ordering used, so moving a registration call changes next/previous
 * navigation and the order of rows within a chapter.
 */
package valtaren.zungjunggame.tutorial

import valtaren.zungjunggame.tutorial.samples.ClaimScenarios
import valtaren.zungjunggame.tutorial.samples.HandsScenarios
import valtaren.zungjunggame.tutorial.samples.KongScenarios
import valtaren.zungjunggame.tutorial.samples.MoveOrderScenarios
import valtaren.zungjunggame.tutorial.samples.OrientationScenarios

/**
 * The ordered campaign.
 *
 * ## Growing the tutorial
 *
 * Add new [LessonDef]s at the end (or in the right chapter position) with
 * `requires = listOf("previous-lesson-id")`. Use [TutorialCatalog.chapters] to add a new
 * strand; lessons whose `chapterId` is not listed there are shown under a separate header.
 */
object TutorialCatalog {
    data class Chapter(val id: String, val titleKey: String)

    /**
     * The order here sets the order of chapter headers in navEntries. A lesson whose chapterId
     * matches none of these ids is listed under the separate "_other" header instead.
     */
    val chapters: List<Chapter> = listOf(
        Chapter("orient", "tutorial.chapter.orient"),
        Chapter("moves", "tutorial.chapter.moves"),
        Chapter("claims", "tutorial.chapter.claims"),
        Chapter("kongs", "tutorial.chapter.kongs"),
        Chapter("hands", "tutorial.chapter.hands"),
    )

    /**
     * Each requires entry names a lesson by the id its scenario reports. Only list order drives
     * nextAfter, previousBefore and resumeTarget's scan, so a requires chain that disagrees with
     * list order is not corrected here.
     */
    val campaign: List<LessonDef> = buildList {
        addOrient(OrientationScenarios::tiles)
        addOrient(OrientationScenarios::numbers, requires = listOf("orient-tiles"))
        addOrient(OrientationScenarios::honors, requires = listOf("orient-numbers"))
        addOrient(OrientationScenarios::wallDead, requires = listOf("orient-honors"))

        addMoves(MoveOrderScenarios::eastPlayer, requires = listOf("orient-wall-dead"))
        addMoves(MoveOrderScenarios::discarding, requires = listOf("moves-east-player"))
        addMoves(MoveOrderScenarios::counterclockwise, requires = listOf("moves-discarding"))

        addClaims(ClaimScenarios::pung, requires = listOf("moves-counterclockwise"))
        addClaims(ClaimScenarios::lastDiscard, requires = listOf("claims-pung"))
        addClaims(ClaimScenarios::chow, requires = listOf("claims-last-discard"))
        addClaims(ClaimScenarios::hu, requires = listOf("claims-chow"))
        addClaims(ClaimScenarios::priority, requires = listOf("claims-hu"))

        addKongs(KongScenarios::meldedKong, requires = listOf("claims-priority"))
        addKongs(KongScenarios::concealedKong, requires = listOf("kongs-melded"))
        addKongs(KongScenarios::promotedKong, requires = listOf("kongs-concealed"))

        addHands(HandsScenarios::winningHand, requires = listOf("kongs-promoted"))
        addHands(HandsScenarios::chickenHand, requires = listOf("hands-winning"))
        addHands(HandsScenarios::concealedHand, requires = listOf("hands-chicken"))
        addHands(HandsScenarios::allSequences, requires = listOf("hands-concealed"))
        addHands(HandsScenarios::noTerminals, requires = listOf("hands-all-sequences"))
        addHands(HandsScenarios::kongs, requires = listOf("hands-no-terminals"))
        addHands(HandsScenarios::valueHonor, requires = listOf("hands-kongs"))
        addHands(HandsScenarios::allTriplets, requires = listOf("hands-value-honor"))
        addHands(HandsScenarios::nineTileStraight, requires = listOf("hands-all-triplets"))
        addHands(HandsScenarios::sevenPairs, requires = listOf("hands-nine-tile-straight"))
        addHands(HandsScenarios::twoIdenticalSequences, requires = listOf("hands-seven-pairs"))
        addHands(HandsScenarios::twoConcealedTriplets, requires = listOf("hands-two-identical-sequences"))
        addHands(HandsScenarios::threeSimilarTriplets, requires = listOf("hands-two-concealed-triplets"))
        addHands(HandsScenarios::oneSuit, requires = listOf("hands-three-similar-triplets"))
        addHands(HandsScenarios::morePatterns, requires = listOf("hands-one-suit"))
    }

    // --- Registration helpers ----------------

    private fun MutableList<LessonDef>.addLesson(
        scenario: () -> ScenarioDef,
        chapterId: String,
        requires: List<String>,
    ) {
        // The factory runs once, only to read id and titleKey for the definition. The factory
        // itself, not this ScenarioDef instance, is what the LessonDef stores.
        val s = scenario()
        add(LessonDef(s.id, s.titleKey, requires, chapterId, scenario))
    }

    private fun MutableList<LessonDef>.addOrient(
        scenario: () -> ScenarioDef,
        requires: List<String> = emptyList(),
    ) = addLesson(scenario, "orient", requires)

    private fun MutableList<LessonDef>.addMoves(
        scenario: () -> ScenarioDef,
        requires: List<String> = emptyList(),
    ) = addLesson(scenario, "moves", requires)

    private fun MutableList<LessonDef>.addClaims(
        scenario: () -> ScenarioDef,
        requires: List<String> = emptyList(),
    ) = addLesson(scenario, "claims", requires)

    private fun MutableList<LessonDef>.addKongs(
        scenario: () -> ScenarioDef,
        requires: List<String> = emptyList(),
    ) = addLesson(scenario, "kongs", requires)

    private fun MutableList<LessonDef>.addHands(
        scenario: () -> ScenarioDef,
        requires: List<String> = emptyList(),
    ) = addLesson(scenario, "hands", requires)

    /**
     * This is a linear scan. It returns null for an unknown id, and if ids repeat, the first match
     * wins.
     */
    fun lesson(id: String): LessonDef? = campaign.firstOrNull { it.id == id }

    /**
     * Returns -1 when no lesson has this id, which the two neighbour helpers below rely on.
     */
    fun indexOf(id: String): Int = campaign.indexOfFirst { it.id == id }

    fun nextAfter(id: String): LessonDef? {
        val i = indexOf(id)
        // An unknown id (-1) gives null. The last lesson also gives null, because getOrNull at the
        // size of the list returns null rather than throwing.
        return if (i < 0) null else campaign.getOrNull(i + 1)
    }

    fun previousBefore(id: String): LessonDef? {
        val i = indexOf(id)
        // The check i <= 0 covers both an unknown id (-1) and the first lesson (index 0), so
        // neither has a previous lesson.
        return if (i <= 0) null else campaign.getOrNull(i - 1)
    }

    /** First lesson of the campaign. */
    fun first(): LessonDef = campaign.first()

    /** First unlocked incomplete lesson, else last lesson. */
    fun resumeTarget(progress: TutorialProgressView): LessonDef =
        campaign.firstOrNull { progress.isUnlocked(it) && !progress.isCompleted(it.id) }
            ?: campaign.last()

    /** Sidebar rows: a header per non-empty chapter followed by its lessons, in [campaign] order. */
    fun navEntries(progress: TutorialProgressView): List<TutorialNavEntry> = buildList {
        // groupBy keeps campaign order inside each group. Chapter lessons therefore appear in
        // campaign order even if lessons from different chapters are interleaved in the list.
        val byChapter = campaign.groupBy { it.chapterId }
        for (chapter in chapters) {
            val lessons = byChapter[chapter.id].orEmpty()
            // A chapter with no registered lessons produces no header at all.
            if (lessons.isEmpty()) continue
            add(TutorialNavEntry.ChapterHeader(chapter.id, chapter.titleKey))
            for (def in lessons) {
                add(TutorialNavEntry.Lesson(def.id, def.titleKey, progress.playStatus(def.id)))
            }
        }
        // Lessons whose chapterId is not in [chapters] still appear (appended).
        val known = chapters.map { it.id }.toSet()
        // Orphans keep campaign order. For example, a lesson registered with chapterId "extra"
        // would appear after the hands lessons, under the "_other" header.
        val orphan = campaign.filter { it.chapterId !in known }
        if (orphan.isNotEmpty()) {
            // This header is emitted only when at least one orphan exists. It reuses the same row
            // types, so the sidebar treats it like any other chapter.
            add(TutorialNavEntry.ChapterHeader("_other", "tutorial.chapter.other"))
            orphan.forEach { def ->
                add(TutorialNavEntry.Lesson(def.id, def.titleKey, progress.playStatus(def.id)))
            }
        }
    }
}
