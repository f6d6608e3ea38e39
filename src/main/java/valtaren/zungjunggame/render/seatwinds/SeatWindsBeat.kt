package valtaren.zungjunggame.render.seatwinds

/**
 * 튜터리얼 한 비트에 붙는 자리/바람 디스플레이([SeatWindsBeats])의 선언.
 *
 * @param bodyKey 비트 본문 문자열 키.
 * @param rotateDeal 그 비트에서 자리 배치를 한 자리씩 회전시킬지.
 * @param pulseEast 그 비트에서 동(East) 표시를 박동시킬지.
 */
data class SeatWindsBeat(
    val bodyKey: String,
    val rotateDeal: Boolean,
    val pulseEast: Boolean,
)
