package valtaren.zungjunggame.features.tutorial

/** Records a tappable quiz control rect. */
fun interface QuizHitRegistrar {
    /**
     * Called once per drawn control in draw order, with the same rect that is painted.
     */
    fun add(
        kind: QuizControlKind,
        id: String,
        left: Float,
        bottom: Float,
        w: Float,
        h: Float,
    )
}
