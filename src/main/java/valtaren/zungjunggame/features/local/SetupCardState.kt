package valtaren.zungjunggame.features.local

import valtaren.zungjunggame.engine.GameConfig

/** 설정 카드의 route-local 상태 — draft와 스크롤만. */
data class SetupCardState(val draft: GameConfig, val scroll: Float)
