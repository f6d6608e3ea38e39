/*
 * Starts a reading holding just this page's rows, keyed by its offset.
 */
package valtaren.zungjunggame.net

fun LeaderboardPage.toReading(): LeaderboardReading =
    LeaderboardReading(generation, total, self, mapOf(offset to rows))
