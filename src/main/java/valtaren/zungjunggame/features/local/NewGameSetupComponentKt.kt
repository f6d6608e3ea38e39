@file:JvmName("NewGameSetupComponentKt")

package valtaren.zungjunggame.features.local

import valtaren.zungjunggame.engine.GameConfig
import valtaren.zungjunggame.ui.ComponentAction
import valtaren.zungjunggame.ui.RouteUiActions
import valtaren.zungjunggame.ui.StatePort

/**
 * Maps a delegate verdict to the card's action: a new draft or scroll offset
 * writes the card state, anything else goes through the feature's [actions]
 * mapping.
 */
internal fun cardActionFor(
    state: StatePort<SetupCardState>,
    config: () -> GameConfig,
    actions: (NewGameSetupVerdict) -> ComponentAction?,
    verdict: NewGameSetupVerdict,
): ComponentAction? = when {
    // Draft comes first, then drag scroll, then settled scroll, so a verdict carrying several of
    // these writes only the first.
    verdict.draft != null -> cardWrite(
        state = state,
        config = config,
        draft = verdict.draft,
    )
    verdict.dragScrollOffset != null -> cardWrite(
        state = state,
        config = config,
        scroll = verdict.dragScrollOffset,
    )
    verdict.settledScrollOffset != null -> cardWrite(
        state = state,
        config = config,
        scroll = verdict.settledScrollOffset,
    )
    else -> actions(verdict)
}

/** Writes the partially updated state; `null` when nothing changed. */
internal fun cardWrite(
    state: StatePort<SetupCardState>,
    config: () -> GameConfig,
    draft: GameConfig? = null,
    scroll: Float? = null,
): ComponentAction? {
    // Fields not passed keep their stored value, else fall back to config() and 0f; for example, a
    // scroll-only write with no state stores the config as the draft.
    val current = state.read()
    val updated = SetupCardState(
        draft = draft ?: current?.draft ?: config(),
        scroll = scroll ?: current?.scroll ?: 0f,
    )
    // Returning null when nothing changed avoids emitting a write with identical state.
    if (updated == current) return null
    return RouteUiActions.write(SetupCardCodec, updated)
}
