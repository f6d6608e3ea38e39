package valtaren.zungjunggame.tutorial.slide

/**
 * Animation preset for one tutorial slide.
 */
data class SlidePresentation(
    val style: SlideStyle = SlideStyle.Standard,
    val enter: List<SlideEffect> = emptyList(),
    val exit: List<SlideEffect> = emptyList(),
    val ambient: List<SlideEffect> = emptyList(),
    val preserveContinuity: Boolean = true,
) {
    /**
     * Each preset sets only a style and keeps empty effect lists, with continuity preserved.
     */
    companion object {
        /**
         * Uses SlideStyle.None instead of the constructor default, Standard.
         */
        val None = SlidePresentation(style = SlideStyle.None)
        val Standard = SlidePresentation(style = SlideStyle.Standard)
        val FocusBeat = SlidePresentation(style = SlideStyle.FocusBeat)
        val DiagramIntro = SlidePresentation(style = SlideStyle.DiagramIntro)
        val EndPanel = SlidePresentation(style = SlideStyle.EndPanel)
    }
}
