/*
 * Defines a tutorial scenario, and its constructor throws IllegalArgumentException for a bad
 * definition.
 */
package valtaren.zungjunggame.tutorial

/** 튜토리얼 시나리오 정의. */
data class ScenarioDef(
    val id: String,
    val titleKey: String,
    val layout: ScenarioLayoutSpec,
    val steps: List<TutorialStep>,
    val humanSeat: Int = 0,
    val showsBoard: Boolean = true,
    /** 시나리오 완료 시 기본 요약 키. */
    val completeSummaryKey: String? = null,
    /** 이 시나리오에서 패를 공개하는 좌석들. */
    val revealedSeats: Set<Int> = emptySet(),
) {
    init {
        require(id.isNotBlank()) { "scenario id blank" }
        require(steps.isNotEmpty()) { "scenario $id has no steps" }
        // At least one step must be a Complete step, but its place in the list is not checked.
        require(steps.any { it is TutorialStep.Complete }) {
            "scenario $id must include a Complete terminal (progress marker, not a slide)"
        }
        // The human seat index must be from 0 to 3 inclusive.
        require(humanSeat in 0..3) { "humanSeat $humanSeat" }
        // A null summary key is allowed, and only a key that is present but blank fails.
        completeSummaryKey?.let { require(it.isNotBlank()) { "scenario $id completeSummaryKey blank" } }
    }
}
