package valtaren.zungjunggame.engine

/**
 * Summary of a hand's scoring.
 *
 * @property totalScore Total after the hand cap is applied.
 * @property uncappedTotal Total before the hand cap is applied.
 * @property components Components that contributed.
 */
data class HandScoreDetails(
    var totalScore: Int = 0,
    var uncappedTotal: Int = 0,
    val components: MutableList<HandScoreComponent> = mutableListOf(),
)
