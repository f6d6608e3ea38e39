package valtaren.zungjunggame.features.tutorial

import valtaren.zungjunggame.engine.ChoiceKind
import valtaren.zungjunggame.render.wallbuild.WallBuildDeal
import valtaren.zungjunggame.tutorial.TutorialDiagram
import valtaren.zungjunggame.tutorial.TutorialFocus
import valtaren.zungjunggame.tutorial.slide.SlidePresentation
import valtaren.zungjunggame.tutorial.slide.SlideScene

/**
 * Defaults describe a hidden coach with no step running; Absent is exactly this default value.
 */
data class TutorialCoachSnapshot(
    val visible: Boolean = false,
    val mode: Mode = Mode.Coach,
    val titleKey: String = "",
    val bodyKey: String = "",
    val primaryKey: String = "tutorial.next",
    val diagram: TutorialDiagram = TutorialDiagram.None,
    val focus: TutorialFocus? = null,
    val offersBack: Boolean = false,
    val offersNext: Boolean = false,
    val offersExit: Boolean = false,
    val boardOverlay: Boolean = false,
    val revealTable: Boolean = false,
    val awaitingCoach: Boolean = false,
    val isPreambleToHumanWait: Boolean = false,
    // The awaited choice kind and its payload, when a choice is being waited on.
    val waitKind: ChoiceKind? = null,
    val waitPayload: Int? = null,
    // The wall-build deal held for the current step, if any.
    val wallDeal: WallBuildDeal? = null,
    val lessonId: String? = null,
    // The scene authored by the running step; null when no step is running.
    val scene: SlideScene? = null,
    // How the scene is presented; the standard presentation unless a step supplies its own.
    val presentation: SlidePresentation = SlidePresentation.standard,
    // Set while the retiring step plays its leave transition.
    val leaving: Boolean = false,
    // The destination scene of a step-to-step leave transition.
    val leaveToward: SlideScene? = null,
    // Whether the retiring step's unit identities carry across to the destination scene.
    val leavePreserveContinuity: Boolean = true,
) {
    /**
     * Coach covers ordinary steps; Complete is a separate mode and changes sceneKey through its
     * name.
     */
    enum class Mode {
        Coach,
        Complete,
    }

    /**
     * Equal sceneKey values mean the same card content; focus is left out, so a focus-only change
     * keeps this key and alters only key. Every invisible snapshot shares "hidden", whatever its
     * other fields hold.
     */
    val sceneKey: String
        get() = if (!visible) "hidden" else listOf(mode.name, titleKey, bodyKey, primaryKey, diagram.name, offersBack.toString(), offersNext.toString(), offersExit.toString(), boardOverlay.toString()).joinToString("|")

    /**
     * Extends sceneKey with the focus part, so two visible snapshots differing only in focus get
     * distinct keys.
     */
    val key: String
        get() = if (!visible) "hidden" else joinIdentity(sceneKey, focus.identityPart())

    companion object {
        val Absent: TutorialCoachSnapshot = TutorialCoachSnapshot()
    }
}
