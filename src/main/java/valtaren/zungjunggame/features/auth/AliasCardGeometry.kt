package valtaren.zungjunggame.features.auth

import valtaren.zungjunggame.ui.Rect

/**
 * Alias 카드 layout geometry — 카드 panel, submit/back 버튼, 입력 field 의 Rect.
 *
 * 모든 Rect 는 nullable: 측정이 안 되면 null 일 수 있고, 호출자가 그 경우를 처리한다.
 */
data class AliasCardGeometry(
    val panel: Rect?,
    val submit: Rect?,
    val back: Rect?,
    val field: Rect?,
)
