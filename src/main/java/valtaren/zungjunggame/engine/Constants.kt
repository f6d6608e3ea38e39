package valtaren.zungjunggame.engine

/** Maximum number of legal choices any decision can ever produce. */
const val MAX_LEGAL_CHOICES: Int = 64

/** Maximum number of game-state cell changes. */
const val MAX_GAME_STATE_CELL_CHANGES: Int = 16

/** Number of suited tile types. */
const val NUM_SUITED_TILES: Int = 27

/** Total distinct tile types: 27 suited + 7 honor = 34. */
const val NUM_TILE_TYPES: Int = 34

/** Total tiles in the wall. */
const val WALL_SIZE: Int = 136

/** Tiles set aside at deal start (the dead wall). */
const val DEAD_WALL_SIZE: Int = 14

/** Tiles of the wall outside the dead wall. */
const val LIVE_WALL_DRAWABLE_SIZE: Int = 122

/** Number of players at the table. */
const val NUM_PLAYERS: Int = 4

/** Live wall size at the initial decision. */
const val INITIAL_DECISION_LIVE_WALL_SIZE: Int = 69

/** Number of distinct chow types. */
const val NUM_CHOW_TYPES: Int = 21
