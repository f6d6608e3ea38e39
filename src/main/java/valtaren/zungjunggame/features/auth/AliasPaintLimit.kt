package valtaren.zungjunggame.features.auth

import valtaren.zungjunggame.net.AliasPolicy
import valtaren.zungjunggame.render.fonts.Fonts

/**
 * alias 입력의 **측정된 페인트 폭** 제한 — [AliasPolicy] 정책 위에 얹는 *보충 게이트*.
 *
 * 박스 폭을 글자 수가 아니라 실제 측정된 페인트 픽셀로 제한한다. 폰트 측정이 안 되면
 * 폭 게이트는 생략된다.
 */
internal object AliasPaintLimit {

    /**
     * [AliasPolicy.allowsEdit] 를 통과한 편집에, 측정된 폭 한계를 얹은 편집 허용 여부.
     * before 가 이미 한계를 넘은 값이면, 폭을 늘리지 않는 편집은 허용한다 (지우기가 막히면 안 됨).
     */
    fun allows(before: String, after: String): Boolean {
        // The policy check comes first, so a measured width can never admit an edit the policy
        // rejects.
        if (!AliasPolicy.allowsEdit(before, after)) return false
        // If the font cannot be measured, only the policy applies and the width gate is skipped.
        val budget = budgetOrNull() ?: return true
        val afterW = widthOrNull(after) ?: return true
        if (afterW <= budget) return true
        val beforeW = widthOrNull(before) ?: return true
        // For an over-budget value this allows edits that keep or shrink the width, so deleting
        // characters from a too-wide alias still works.
        return afterW <= beforeW
    }

    /**
     * 기준 한계 폭 (페인트 픽셀) — 라틴 16자 vs CJK 8자 중 **더 넓은 쪽**.
     * 측정 불가 시 null.
     */
    private fun budgetOrNull(): Float? = runCatching {
        Fonts.ensureCreated()
        val latin = Fonts.textWidth(
            Fonts.label,
            "W".repeat(16),
        )
        val cjk = Fonts.textWidth(
            Fonts.label,
            "\u4E2D".repeat(8),
        )
        // The wider of the two samples is the budget, so 16 Latin characters or 8 CJK characters
        // always fit.
        maxOf(latin, cjk)
    }.getOrNull()

    /**
     * [text] 를 label 폰트로 렌더했을 때의 폭 (페인트 픽셀). 측정 불가면 null.
     */
    private fun widthOrNull(text: String): Float? = runCatching {
        Fonts.textWidth(
            Fonts.label,
            text,
        )
    }.getOrNull()
}
