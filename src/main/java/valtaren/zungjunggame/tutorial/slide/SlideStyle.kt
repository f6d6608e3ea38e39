package valtaren.zungjunggame.tutorial.slide

/** Built-in slide presentation styles. */
enum class SlideStyle {
    /**
     * Presets in SlidePresentation mirror these entries one to one.
     */
    None,
    Standard,
    FocusBeat,
    DiagramIntro,
    EndPanel,
}
