/*
 * Stores one wall-build deal per lesson id, passing each deal through copyDeep on put, get,
 * snapshot and restore so callers never hold the stored instance. syncFromBeat is the beat-driven
 * entry: a ClearRoll dice policy drops the lesson's deal, and otherwise a non-null deal replaces
 * it. snapshot and restore move the whole map out and back in.
 */
package valtaren.zungjunggame.tutorial

import valtaren.zungjunggame.render.wallbuild.WallBuildBeat
import valtaren.zungjunggame.render.wallbuild.WallBuildDeal

import java.util.LinkedHashMap

/** Keeps a deep copy of each lesson's wall-build deal. */
class TutorialWallDeals {
    private val byLesson = LinkedHashMap<String, WallBuildDeal>()

    operator fun get(lessonId: String): WallBuildDeal? = byLesson[lessonId]?.copyDeep()

    fun put(lessonId: String, deal: WallBuildDeal) {
        require(lessonId.isNotBlank()) { "blank wall-deal lesson id" }
        byLesson[lessonId] = deal.copyDeep()
    }

    fun syncFromBeat(lessonId: String, dice: WallBuildBeat.DicePolicy?, deal: WallBuildDeal?) {
        // ClearRoll wins even when a deal is supplied; any other policy with a null deal leaves
        // the entry unchanged.
        if (dice == WallBuildBeat.DicePolicy.ClearRoll) {
            forget(lessonId)
            return
        }
        deal?.let { put(lessonId, it) }
    }

    fun forget(lessonId: String) {
        byLesson.remove(lessonId)
    }

    fun forgetAll() {
        byLesson.clear()
    }

    fun snapshot(): Map<String, WallBuildDeal> =
        byLesson.mapValues { it.value.copyDeep() }

    fun restore(deals: Map<String, WallBuildDeal>) {
        // Replaces all entries; blank ids are dropped silently here, whereas put throws on them.
        byLesson.clear()
        deals.forEach { (id, deal) ->
            if (id.isNotBlank()) byLesson[id] = deal.copyDeep()
        }
    }

    val size: Int get() = byLesson.size
}
