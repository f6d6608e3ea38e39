package valtaren.zungjunggame.net

/**
 * Overall state of a page of rating history coverage. Per-tile
 * findings are carried by each tile's own [RatingTileStatus].
 */
enum class RatingHistoryStatus { Ready, Empty, Pending, NotReady }
