/*
 * Groups tile coverages for one level and bucket width, with a loading flag.
 */
package valtaren.zungjunggame.net

class RatingCoverage(
    val level: Int,
    val bucketMs: Long,
    val tiles: List<RatingTileCoverage>,
    val loading: Boolean
) {
    val isEmpty: Boolean get() = tiles.isEmpty()
}
