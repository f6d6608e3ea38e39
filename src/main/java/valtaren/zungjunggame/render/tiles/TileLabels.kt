package valtaren.zungjunggame.render.tiles

import valtaren.zungjunggame.i18n.L10n

/**
 * 타일 면 텍스트 라벨 — 타일 종류 번호를 라벨 문자열로 바꾼다.
 * 수패는 숫자, 명예패는 현지화 키를 조회한 문자열.
 */
object TileLabels {

    /** 라벨 표시 여부 — 꺼져 있으면 [tagOrNull] 이 null 을 돌려준다. */
    var enabled: Boolean = false

    // 명예패 라벨 현지화 키 — 동·남·서·북·중·발·백 순.
    val HONOR_KEYS = listOf(
        "tilelabel.east",
        "tilelabel.south",
        "tilelabel.west",
        "tilelabel.north",
        "tilelabel.red",
        "tilelabel.green",
        "tilelabel.white",
    )

    /**
     * Index 0 holds "1", so a suit-relative offset 0..8 maps straight to its face digit.
     */
    private val DIGITS = Array(9) { (it + 1).toString() }
    private val DEFAULT_LOOKUP: (String) -> String = L10n::get

    /** 34 타일 종류의 라벨 — 명예패는 [lookup] 으로 [HONOR_KEYS] 를 조회한다. 범위 밖이면 빈 문자열. */
    fun label(type: Int, lookup: (String) -> String = DEFAULT_LOOKUP): String = when (type) {
        in 0..8 -> DIGITS[type]            // 만자 1..9
        in 9..17 -> DIGITS[type - 9]       // 통자 1..9
        in 18..26 -> DIGITS[type - 18]     // 삭자 1..9
        in 27..33 -> lookup(HONOR_KEYS[type - 27]) // 명예패 = 풍 4 + 삼원 3
        else -> ""
    }

    /**
     * 타일 라벨 — 꺼져 있거나 라벨이 비어 있으면 null.
     */
    fun tagOrNull(type: Int, lookup: (String) -> String = DEFAULT_LOOKUP): String? {
        if (!enabled) return null
        // An empty label becomes null, covering out-of-range types and a lookup that returns an
        // empty string.
        return label(type, lookup).ifEmpty { null }
    }
}
