package valtaren.zungjunggame.features.menu

// 選單操作的結果：點選的項目 id（[selectedId]），以及拖拉中（[dragScrollOffset]）
// 與拖拉結束（[settledScrollOffset]）時的 scroll 位移；未發生的項目為 null。
data class GameMenuVerdict(
    val selectedId: String? = null,
    val dragScrollOffset: Float? = null,
    val settledScrollOffset: Float? = null,
    /** 帳號下拉選單的展開狀態；未給值時為 null。 */
    val accountDropdownOpen: Boolean? = null,
)
