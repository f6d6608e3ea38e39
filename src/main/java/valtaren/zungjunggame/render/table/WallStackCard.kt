package valtaren.zungjunggame.render.table

/**
 * Глубина и прозрачность карты одной стопки стены.
 */
internal data class WallStackCard(
    val depth: Float,
    val alpha: Float
)
