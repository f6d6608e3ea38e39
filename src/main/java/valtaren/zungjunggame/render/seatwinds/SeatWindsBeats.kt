package valtaren.zungjunggame.render.seatwinds

/**
 * 비트별 자리/바람 연출 테이블 — [SeatWindsBeat] 선언의 등록부. 디스플레이가 들어와야 하는 비트만
 * 이 테이블에 두고, 미등록 비트는 `null` 을 돌려준다.
 */
object SeatWindsBeats {

    /** 비트 [bodyKey]의 자리/바람 연출 — 등록되지 않은 비트면 null. */
    fun of(bodyKey: String): SeatWindsBeat? = when (bodyKey) {
        "tutorial.moves.east_player.four" -> SeatWindsBeat(
            bodyKey = bodyKey,
            rotateDeal = false,
            pulseEast = true,
        )
        // 이 비트만 자리 회전을 켠다.
        "tutorial.moves.east_player.pass" -> SeatWindsBeat(
            bodyKey = bodyKey,
            rotateDeal = true,
            pulseEast = true,
        )
        else -> null
    }
}
