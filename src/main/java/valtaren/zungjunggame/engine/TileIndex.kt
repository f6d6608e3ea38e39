package valtaren.zungjunggame.engine

/** A tile in the 34-tile encoding of [Tiles] (0..33); -1 marks no tile. */
typealias TileIndex = Int
