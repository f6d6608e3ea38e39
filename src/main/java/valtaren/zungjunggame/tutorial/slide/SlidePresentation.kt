/*
 * Describes how one tutorial slide animates: a style plus enter, exit and ambient effect lists,
 * all empty by default, with continuity preserved unless turned off.
 */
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
     * Each preset differs only in style and keeps empty effect lists with continuity on.
     */
    companion object {
        val None = SlidePresentation(style = SlideStyle.None)
        val standard = SlidePresentation(style = SlideStyle.Standard)
        val focusBeat = SlidePresentation(style = SlideStyle.FocusBeat)
        val diagramIntro = SlidePresentation(style = SlideStyle.DiagramIntro)
        val endPanel = SlidePresentation(style = SlideStyle.EndPanel)
    }
}
