package valtaren.zungjunggame.render.claim

/**
 * [ClaimActionPanel.layoutRow] 에서 버튼 spec 하나와 측정한 폭 [w] / 높이 [h] 를 묶은 값.
 */
data class ClaimActionPanelLayoutRowSized(
    val spec: ClaimActionPanel.Companion.Spec,
    val w: Float,
    val h: Float,
) {
    /**
     * Custom form prints "Sized" rather than the full class name, keeping logs short.
     */
    override fun toString(): String = "Sized(spec=$spec, w=$w, h=$h)"
}
