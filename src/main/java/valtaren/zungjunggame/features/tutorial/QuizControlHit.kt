package valtaren.zungjunggame.features.tutorial

/** One tappable control rect recorded during quiz draw passes. */
data class QuizControlHit(
    val kind: QuizControlKind,
    val id: String,
    val left: Float,
    val bottom: Float,
    val w: Float,
    val h: Float,
) {
    /**
     * Edges are inclusive, so a tap exactly on a shared border hits whichever rect is checked
     * first.
     */
    fun contains(x: Float, y: Float): Boolean =
        x >= left && x <= left + w && y >= bottom && y <= bottom + h
}
