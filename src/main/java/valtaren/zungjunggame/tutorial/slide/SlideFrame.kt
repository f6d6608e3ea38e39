/*
 * Holds one sampled frame of animation values per channel; the four accessors fall back to rest
 * values (alpha and scale 1, offsets 0) when a channel has no entry.
 */
package valtaren.zungjunggame.tutorial.slide

/**
 * A sampled frame of animation values, keyed by [SlideChannel].
 */
data class SlideFrame(
    val alpha: Map<SlideChannel, Float>,
    val offsetX: Map<SlideChannel, Float>,
    val offsetY: Map<SlideChannel, Float>,
    val scale: Map<SlideChannel, Float>,
    val itemWeight: (Int) -> Float,
    val dimOutsideFocus: Float,
) {
    fun alphaOf(channel: SlideChannel, default: Float = 1f): Float = alpha[channel] ?: default

    fun scaleOf(channel: SlideChannel, default: Float = 1f): Float = scale[channel] ?: default

    fun offsetXOf(channel: SlideChannel, default: Float = 0f): Float = offsetX[channel] ?: default

    fun offsetYOf(channel: SlideChannel, default: Float = 0f): Float = offsetY[channel] ?: default

    companion object {
        /**
         * Every channel gets alpha and scale 1 and the offsets stay empty, so each accessor
         * returns its rest value; itemWeight is 1 for any index and dimming is 0.
         */
        val SETTLED =
            SlideFrame(
                alpha = SlideChannel.entries.associateWith { 1f },
                offsetX = emptyMap(),
                offsetY = emptyMap(),
                scale = SlideChannel.entries.associateWith { 1f },
                itemWeight = { 1f },
                dimOutsideFocus = 0f,
            )
    }
}
