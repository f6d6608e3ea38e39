package valtaren.zungjunggame.features.local

import valtaren.zungjunggame.engine.GameConfig

/**
 * 신규 게임 설정의 처리 결과. 선택된 행과 draft, 드래그 중·정착한 스크롤 오프셋을 돌려준다.
 */
data class NewGameSetupVerdict(
    val selectedId: String? = null,
    val draft: GameConfig? = null,
    val dragScrollOffset: Float? = null,
    val settledScrollOffset: Float? = null,
)
