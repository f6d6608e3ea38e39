package valtaren.zungjunggame.features.board

import valtaren.zungjunggame.render.table.BoardHighlight
import valtaren.zungjunggame.render.table.TableApply
import valtaren.zungjunggame.render.table.TableInteract

/**
 * How the table is interacted with (`interact`) and how it is painted (live-wall highlight,
 * revealed seats, board highlight, apply state). Every field defaults to the plain play state.
 */
internal data class TableChrome(
  val interact: TableInteract = TableInteract.Play,
  val highlightLiveWall: Boolean = false,
  val overlayLeaderActive: Boolean = false,
  val revealedSeats: Set<Int> = emptySet(),
  val boardHighlight: BoardHighlight = BoardHighlight.none,
  val apply: TableApply = TableApply.None,
)
