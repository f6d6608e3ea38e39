@file:JvmName("ReferenceBrowserComponentKt")

package valtaren.zungjunggame.features.reference

import valtaren.zungjunggame.persist.ReferenceNavCodec
import valtaren.zungjunggame.persist.ReferenceNavState
import valtaren.zungjunggame.ui.ComponentAction
import valtaren.zungjunggame.ui.RouteUiActions
import valtaren.zungjunggame.ui.StatePort

// Emits a state write once the overlay has applied navigation that differs from the stored state.
internal fun referenceNavAction(
    overlay: ReferenceBrowserOverlay,
    state: StatePort<ReferenceNavState>,
): ComponentAction? =
    if (!overlay.hasAppliedNavigation()) {
        // Nothing is written before the overlay has applied navigation, so the stored state is not
        // overwritten by a default first.
        null
    } else {
        val current = overlay.navigation()
        val stored = state.read()
        // Writing only on a difference keeps the per-frame check from emitting a write every
        // frame; a page stored since the last draw (link, tab, Back) is drawn, not overwritten.
        if (current == stored || (stored != null && (stored.section != current.section || stored.pageId != current.pageId))) null
        else RouteUiActions.write(ReferenceNavCodec, current)
    }
