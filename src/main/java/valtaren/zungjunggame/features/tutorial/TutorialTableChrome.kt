/*
 * Bundles the table settings a tutorial step can set: interaction mode, wall and leader
 * highlighting, revealed seats, board highlight and an apply action. By default it is Play, with
 * no highlights, no revealed seats and no apply action.
 */
package valtaren.zungjunggame.features.tutorial

import valtaren.zungjunggame.render.table.BoardHighlight
import valtaren.zungjunggame.render.table.TableApply
import valtaren.zungjunggame.render.table.TableInteract

data class TutorialTableChrome(
    val interact: TableInteract = TableInteract.Play,
    val highlightLiveWall: Boolean = false,
    val overlayLeaderActive: Boolean = false,
    val revealedSeats: Set<Int> = emptySet(),
    val boardHighlight: BoardHighlight = BoardHighlight.none,
    val apply: TableApply = TableApply.None
) {
    companion object {
        /**
         * Shared instance holding every default, so callers need not build one.
         */
        val Absent = TutorialTableChrome()
    }
}
