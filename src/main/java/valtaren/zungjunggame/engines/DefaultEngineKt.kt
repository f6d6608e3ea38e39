/*
 * Internal top-level wrappers forward pattern-point queries to DefaultEngine, passing the player
 * state and seat wind through unchanged.
 */
package valtaren.zungjunggame.engines

import valtaren.zungjunggame.engine.PlayerState

internal fun strictLockedPatternPoints(
    ps: PlayerState,
    seatWind: Int = 27,
): Int = DefaultEngine.strictLockedPatternPoints(ps, seatWind)

internal fun patternFloorPoints(ps: PlayerState, seatWind: Int = 27): Int =
    DefaultEngine.patternFloorPoints(ps, seatWind)
