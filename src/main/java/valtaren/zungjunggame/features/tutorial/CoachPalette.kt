package valtaren.zungjunggame.features.tutorial

import com.badlogic.gdx.graphics.Color

/** [Color]s for coach callouts on the stage. */
object CoachPalette {
    /**
     * Shared callout colours; gold also tints the focus frame.
     */
    val ivory = Color(0.96f, 0.94f, 0.88f, 1f)
    val gold = Color(1f, 0.92f, 0.45f, 1f)
    val calloutBg = Color(0.06f, 0.12f, 0.10f, 0.96f)
}
