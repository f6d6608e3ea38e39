/*
 * Declares the game/prefs state key with GameConfigSchema and a GameConfig.DEFAULT supplier.
 */
package valtaren.zungjunggame.persist

import valtaren.zungjunggame.engine.GameConfig
import valtaren.zungjunggame.state.StateKey

val gameConfigKey: StateKey<GameConfig> =
    StateKey("game", "prefs", GameConfigSchema, { GameConfig.DEFAULT })
