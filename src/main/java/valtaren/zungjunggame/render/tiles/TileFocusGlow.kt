package valtaren.zungjunggame.render.tiles

/**
 * A tile shows a halo, an outline or neither; no value is in both groups.
 */
enum class TileFocusGlow {
    None,
    Soft,
    Prompt,
    Match,
    Deny,
    WinDiscard,
    WinHand,
    Secondary,
    ;

    /** Glows shown as a halo behind the tile. */
    val isPlayHalo: Boolean
        get() = this == Soft || this == Match || this == WinDiscard || this == WinHand

    /** Glows shown as an outline around the tile. */
    fun isTutorialOutline(): Boolean =
        this == Prompt || this == Deny || this == Secondary
}
