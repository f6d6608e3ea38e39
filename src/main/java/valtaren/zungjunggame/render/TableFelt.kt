package valtaren.zungjunggame.render

import com.badlogic.gdx.graphics.Color

/**
 * The game board felt colour, shared by every place that fills with it.
 */
object TableFelt {
    /**
     * Channels are exposed as constants so callers can fill with the felt colour without
     * allocating a Color.
     */
    const val R = 0.12f; const val G = 0.42f; const val B = 0.28f; const val A = 1f

    val color: Color = Color(R, G, B, A)
    val dark: Color = Color(0.08f, 0.32f, 0.22f, A)
}
