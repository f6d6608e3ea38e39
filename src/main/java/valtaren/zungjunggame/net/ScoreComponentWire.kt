package valtaren.zungjunggame.net

/** One localizable scoring component: a catalog id and a point value. */
data class ScoreComponentWire(
    val id: String,
    val points: Int,
    /**
     * Typed integer arguments the catalog entry binds its grammar to.
     * Empty for plain components.
     */
    val formatArgs: List<Int> = emptyList(),
)
