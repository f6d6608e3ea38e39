package valtaren.zungjunggame.features.history

import valtaren.zungjunggame.ui.Rect

/**
 * 매치 히스토리 기하 — 측정 산출물([MatchHistoryOverlay.measureGeometry]). [panel] 은 오버레이 패널 영역이다.
 */
data class MatchHistoryGeometry(val panel: Rect?)
