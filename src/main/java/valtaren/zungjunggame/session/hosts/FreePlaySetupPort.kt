/*
 * Port for the setup view; consumeDraft gives the edited config or null, and the host then falls
 * back to its stored draft.
 */
package valtaren.zungjunggame.session.hosts

import valtaren.zungjunggame.engine.GameConfig

interface FreePlaySetupPort {
    fun show()

    fun consumeDraft(): GameConfig?
}
