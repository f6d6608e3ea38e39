package valtaren.zungjunggame.features.menu

// 選單 Overlay 的渲染輸入：目前的 [MenuContext] 與各區塊的顯示開關。
data class GameMenuRenderInput(
    val context: MenuContext = MenuContext.Root,
    /** 選單面板內要不要顯示「分數表」入口。 */
    val showScoreTable: Boolean = false,
    /** 要不要顯示「認輸」。 */
    val showForfeit: Boolean = false,
    /** 要不要顯示「繼續」。 */
    val showContinue: Boolean = false,
    /** 要不要顯示登入身分區塊。 */
    val showIdentity: Boolean = true,
    val signedInLabel: String? = null,
    val eloRating: Double? = null,
    /** 是否顯示底部「退出」列。預設委由 [GameMenuOverlay.canExit] 判定。 */
    val showExit: Boolean = GameMenuOverlay.canExit(),
    /** 要不要顯示站內通知項。 */
    val showNotices: Boolean = false,
    /** 是否有未讀通知。 */
    val hasUnseenNotices: Boolean = false,
)
