package valtaren.zungjunggame.features.menu

import valtaren.zungjunggame.ui.stack.SessionKind

// 選單 Overlay 的脈絡，由 from(SessionKind) 取得。
enum class MenuContext {
    /**
     * Root is the default context in GameMenuRenderInput.
     */
    Root,
    /** 單機對局。 */
    LocalGame,
    /** 教學對局。 */
    Tutorial,
    /** 線上對局。 */
    OnlinePlay;

    companion object {
        // 每種 SessionKind 對映到一種 MenuContext。
        fun from(kind: SessionKind): MenuContext = when (kind) {
            // No else branch, so adding a SessionKind value stops compilation until it is mapped
            // here.
            SessionKind.Menu -> Root
            SessionKind.FreePlay -> LocalGame
            SessionKind.Tutorial -> Tutorial
            SessionKind.Online -> OnlinePlay
        }
    }
}
