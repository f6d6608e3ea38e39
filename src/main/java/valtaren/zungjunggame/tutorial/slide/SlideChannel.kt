package valtaren.zungjunggame.tutorial.slide

/**
 * A discrete presentation channel.
 */
enum class SlideChannel {
    /**
     * Ordinal order follows declaration order, so reordering entries changes any ordinal-based
     * ordering.
     */
    Title,
    Body,
    Diagram,
    DiagramItems,
    Focus,
    Callout,
    Primary,
    FeltVeil,
}
