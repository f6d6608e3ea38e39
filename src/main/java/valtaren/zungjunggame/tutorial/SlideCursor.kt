package valtaren.zungjunggame.tutorial

/** Minimal cursor surface: the current scenario and step. */
interface SlideCursor {
    /**
     * Scenario currently shown; stepIndex selects a step within it.
     */
    val scenario: ScenarioDef
    val stepIndex: Int
}
