package valtaren.zungjunggame.features.online.hub

import valtaren.zungjunggame.net.MatchSummary
import valtaren.zungjunggame.net.PresenceQueue
import valtaren.zungjunggame.net.PresenceSnapshot
import valtaren.zungjunggame.net.PresenceTable
import valtaren.zungjunggame.net.QueueChicken
import valtaren.zungjunggame.net.QueueRounds

/**
 * 온라인 허브 렌더 입력.
 *
 * 이 클래스는 화면이 그릴 데이터만 든다.
 */
data class OnlineHubView(
    // 로그인 & 접속
    val storedTableId: String? = null,   // rejoinAvailable의 신호 중 하나(아래)
    val signedInLabel: String? = null,   // '로그인됨: …' 줄 — null이면 로그인 전
    val signingIn: Boolean = false,      // 접속 중
    val signingInStatus: String? = null, // 접속 중 상태 문구
    val authError: String? = null,       // 접속 불가 — null이 아니면 에러
    val eloRating: Double? = null,       // ELO 값 — null이면 아직 없음

    // 빠른 대국 & 대기열
    val searching: Boolean = false,        // 검색 중
    val searchElapsedSec: Int? = null,     // 검색 경과 초
    val searchInterrupted: Boolean = false, // 검색이 끊김
    val seatedAt: PresenceTable? = null,   // 앉아 있는 테이블 — rejoinAvailable의 신호(아래)
    val reserved: Boolean = false,         // 이 계정의 예약
    val queue: PresenceQueue? = null,
    val minOtherHumans: Int = 1,           // 다른 사람 수 하한
    val rounds: QueueRounds = QueueRounds.Either,
    val chicken: QueueChicken = QueueChicken.Either,
    val snapshot: PresenceSnapshot? = null,
    val stale: Boolean = false,            // 접속 정보가 오래됨
    val latencyMs: Int? = null,            // 지연(ms) — null이면 미측정
    val prefsFrozen: Boolean = false,

    // 기록
    val recentGames: List<MatchSummary> = emptyList(),

    // 단말 클럭(epoch ms)
    val nowMs: Long = System.currentTimeMillis(),

    // 일시 알림 — null이면 안 보인다
    val notice: String? = null,
) {
    /**
     * rejoinAvailable 판정.
     *
     * 로그인되어 있고, 검색 중이 아니며, 예약 중이 아닐 때 — 자리에 앉아 있거나(seatedAt ≠ null)
     * 저장된 테이블 ID가 있으면 rejoin 가능.
     */
    val rejoinAvailable: Boolean
        get() = signedInLabel != null && !searching && !reserved &&
            (seatedAt != null || !storedTableId.isNullOrEmpty())
}
