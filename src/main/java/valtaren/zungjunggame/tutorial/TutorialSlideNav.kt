/*
 * Works out where tutorial slide navigation should go, using only a scenario's step list and, for
 * going back across lessons, the catalog. Coach and Quiz steps are the slides a user lands on.
 * Other step kinds are stepped over, or end a forward search, depending on the helper. Layout,
 * board and scene helpers read the Coach step at or before the current index. Back navigation
 * falls through to the previous catalog lesson when the current lesson has no earlier slide. The
 * object holds no state.
 */
package valtaren.zungjunggame.tutorial

import valtaren.zungjunggame.tutorial.slide.SlideScene

/** Pure helpers for lesson navigation. No Compose dependency. */
object TutorialSlideNav {

    /**
     * Only Coach and Quiz count as slides a user can stop on; the index helpers below skip every
     * other step kind.
     */
    fun isUserSlide(step: TutorialStep): Boolean = when (step) {
        is TutorialStep.Coach -> true
        is TutorialStep.Quiz -> true
        else -> false
    }

    fun activeLayout(scenario: ScenarioDef, stepIndex: Int): ScenarioLayoutSpec {
        // Walks backward so the latest Coach layout at or before the step wins; with layouts at
        // steps 1 and 4, step 6 gets step 4's layout. An index past the end is clamped to the last
        // step, and a negative index or empty list falls through to the scenario default.
        for (i in minOf(stepIndex, scenario.steps.lastIndex) downTo 0) {
            (scenario.steps[i] as? TutorialStep.Coach)?.layout?.let { return it }
        }
        return scenario.layout
    }

    /** Last coach layout step index at/before stepIndex, else -1 (scenario default). */
    fun activeLayoutIndex(scenario: ScenarioDef, stepIndex: Int): Int {
        for (i in minOf(stepIndex, scenario.steps.lastIndex) downTo 0) {
            // Uses the same backward walk as activeLayout, so the index returned here matches the
            // layout chosen there.
            if ((scenario.steps[i] as? TutorialStep.Coach)?.layout != null) return i
        }
        return -1
    }

    fun stepShowsBoard(scenario: ScenarioDef, stepIndex: Int): Boolean {
        // A scenario-wide board flag overrides every step; otherwise only a Coach at exactly
        // stepIndex can turn the board on, and an out-of-range index gives false.
        if (scenario.showsBoard) return true
        val step = scenario.steps.getOrNull(stepIndex) as? TutorialStep.Coach ?: return false
        return step.showsBoard
    }

    fun usesWallDeal(scenario: ScenarioDef): Boolean =
        scenario.steps.any { it is TutorialStep.Coach && it.diagram == TutorialDiagram.WallBuild }

    /** Shared continuity token while the board overlay is on screen. */
    fun boardOverlayContinuityKey(scenarioId: String): String = "board:$scenarioId"

    fun coachScene(scenario: ScenarioDef, step: TutorialStep.Coach): SlideScene {
        // While the overlay is up the diagram is dropped and every slide shares one continuity
        // key, so consecutive overlay slides read as one continuing scene.
        val overlay = scenario.showsBoard || step.showsBoard
        return SlideScene(
            titleKey = scenario.titleKey,
            bodyKey = step.bodyKey,
            diagram = if (overlay) TutorialDiagram.None else step.diagram,
            focus = step.resolvedFocus(),
            continuityKey = if (overlay) boardOverlayContinuityKey(scenario.id) else null,
        )
    }

    fun coachSceneAt(scenario: ScenarioDef, stepIndex: Int): Pair<SlideScene, Boolean>? {
        val step = scenario.steps.getOrNull(stepIndex) as? TutorialStep.Coach ?: return null
        // The Boolean is the step's preserveContinuity flag; null comes back when stepIndex is out
        // of range or not a Coach.
        return coachScene(scenario, step) to step.presentation.preserveContinuity
    }

    fun nextContinuousCoachIndex(steps: List<TutorialStep>, fromIndex: Int): Int? {
        // Gate, ScriptChoice, AssertState and LinkRef are passed over, while a Quiz, Complete or
        // WaitChoice ends the search with null.
        for (i in fromIndex + 1 until steps.size) {
            when (val s = steps[i]) {
                is TutorialStep.Coach -> return i
                is TutorialStep.Gate, is TutorialStep.ScriptChoice, is TutorialStep.AssertState,
                is TutorialStep.LinkRef -> continue
                is TutorialStep.Quiz, TutorialStep.Complete, is TutorialStep.WaitChoice -> return null
            }
        }
        return null
    }

    /**
     * Next coach slide after [fromIndex], skipping over at most one [TutorialStep.WaitChoice];
     * a second one stops the search.
     */
    fun nextCoachAfterPreambleWait(steps: List<TutorialStep>, fromIndex: Int): Int? {
        // Lets the first WaitChoice pass; from 0, [Coach, WaitChoice, Gate, Coach] gives 3, but
        // [Coach, WaitChoice, WaitChoice, Coach] gives null.
        var sawGateWait = false
        for (i in fromIndex + 1 until steps.size) {
            when (val s = steps[i]) {
                is TutorialStep.Coach -> return i
                is TutorialStep.Quiz, TutorialStep.Complete -> return null
                is TutorialStep.WaitChoice -> {
                    if (sawGateWait) return null
                    sawGateWait = true
                }
                is TutorialStep.Gate, is TutorialStep.ScriptChoice, is TutorialStep.AssertState,
                is TutorialStep.LinkRef -> continue
            }
        }
        return null
    }

    /** True when any step in [from, to) applies a scripted/gate choice to live lesson state. */
    fun mutatesBoardBetween(steps: List<TutorialStep>, fromIndex: Int, toIndex: Int): Boolean {
        val lo = minOf(fromIndex, toIndex)
        val hi = maxOf(fromIndex, toIndex)
        // The bounds may come in either order, and toIndex may equal steps.size; bounds outside
        // the list report true, so callers treat state as possibly changed.
        if (lo < 0 || hi > steps.size) return true
        for (i in lo until hi) {
            when (steps[i]) {
                is TutorialStep.WaitChoice, is TutorialStep.ScriptChoice -> return true
                else -> Unit
            }
        }
        return false
    }

    fun lastUserSlideIndex(steps: List<TutorialStep>): Int? {
        for (i in steps.lastIndex downTo 0) {
            if (isUserSlide(steps[i])) return i
        }
        return null
    }

    fun firstUserSlideIndex(steps: List<TutorialStep>): Int? {
        for (i in steps.indices) {
            if (isUserSlide(steps[i])) return i
        }
        return null
    }

    fun previousUserSlideIndex(steps: List<TutorialStep>, fromIndex: Int): Int? {
        // A fromIndex beyond the end starts at the last step; a fromIndex of 0 or less makes the
        // range empty and gives null.
        for (i in (fromIndex - 1).coerceAtMost(steps.lastIndex) downTo 0) {
            if (isUserSlide(steps[i])) return i
        }
        return null
    }

    fun nextUserSlideIndex(steps: List<TutorialStep>, fromIndex: Int): Int? {
        // A negative fromIndex starts at 0; a start past lastIndex gives an empty range and null.
        for (i in (fromIndex + 1).coerceAtLeast(0)..steps.lastIndex) {
            if (isUserSlide(steps[i])) return i
        }
        return null
    }

    fun canGoBack(cursor: SlideCursor): Boolean = resolveBack(cursor) != null

    data class SlideTarget(val lessonId: String, val stepIndex: Int)

    fun resolveBack(cursor: SlideCursor): SlideTarget? {
        val steps = cursor.scenario.steps
        previousUserSlideIndex(steps, cursor.stepIndex)?.let { return SlideTarget(cursor.scenario.id, it) }
        /**
         * When no earlier slide exists here, only the directly preceding catalog lesson is tried;
         * it yields null if that lesson has no Coach or Quiz step.
         */
        val prev = TutorialCatalog.previousBefore(cursor.scenario.id) ?: return null
        val idx = lastUserSlideIndex(prev.scenario().steps) ?: return null
        return SlideTarget(prev.id, idx)
    }
}
