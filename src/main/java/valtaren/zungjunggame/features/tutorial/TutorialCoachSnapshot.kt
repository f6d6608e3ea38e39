/*
 * Builds the tutorial coach overlay's per-tick state and resolves where its spotlight sits on the
 * board. tutorialCoachContent reads a TutorialRunner and yields one of three things: a coach slide
 * while the runner awaits the coach, an end panel after completion or failure, or the hidden
 * absent value. completeScene builds every end panel, so end panels never carry a board overlay,
 * focus or wait choice. tutorialCoachLiveFocus then takes a snapshot and the frame's anchor rects
 * and picks one rect through TutorialLiveFocus, using targetAnchor and claimAnchor for the
 * lookups.
 */
package valtaren.zungjunggame.features.tutorial

import valtaren.zungjunggame.engine.ChoiceKind
import valtaren.zungjunggame.features.board.BoardAnchors
import valtaren.zungjunggame.render.wallbuild.WallBuildDeal
import valtaren.zungjunggame.tutorial.TutorialCatalog
import valtaren.zungjunggame.tutorial.TutorialDiagram
import valtaren.zungjunggame.tutorial.TutorialDirector
import valtaren.zungjunggame.tutorial.TutorialFocus
import valtaren.zungjunggame.tutorial.TutorialLiveFocus
import valtaren.zungjunggame.tutorial.TutorialRunner
import valtaren.zungjunggame.tutorial.TutorialSlideNav
import valtaren.zungjunggame.tutorial.TutorialStep
import valtaren.zungjunggame.tutorial.TutorialTargets
import valtaren.zungjunggame.tutorial.slide.SlidePresentation
import valtaren.zungjunggame.tutorial.slide.SlideScene
import valtaren.zungjunggame.ui.Rect

/**
 * Defaults describe a hidden coach with no step running; absent is exactly this default value.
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
     * Coach marks a step slide; Complete marks every end panel built by completeScene, whether the
     * lesson finished or failed.
     */
    enum class Mode {
        Coach,
        Complete,
    }

    /**
     * Identity of the visible panel without its focus, so a focus change alone leaves it equal;
     * for example a visible coach slide with only Back offered gives
     * "Coach|<title>|<body>|tutorial.next|<diagram>|true|false|false|false".
     */
    val sceneKey: String
        get() = if (!visible) "hidden" else listOf(mode.name, titleKey, bodyKey, primaryKey, diagram.name, offersBack.toString(), offersNext.toString(), offersExit.toString(), boardOverlay.toString()).joinToString("|")

    /**
     * Extends sceneKey with the focus part, so two visible snapshots with the same text but
     * different spotlight targets get different keys; every hidden snapshot shares "hidden".
     */
    val key: String
        get() = if (!visible) "hidden" else joinIdentity(sceneKey, focus.identityPart())

    companion object {
        // A single shared default instance; returning it means nothing renders.
        val absent: TutorialCoachSnapshot = TutorialCoachSnapshot()
    }
}

/**
 * Stands in for a missing focus so the key still has a fixed part count.
 */
private const val NULL_PART = "-"

private fun joinIdentity(vararg parts: String): String = parts.joinToString("|")

/**
 * A focus yields "targetId:calloutKey:highlight"; a null highlight appears as the text "null"
 * through string interpolation.
 */
private fun TutorialFocus?.identityPart(): String =
    if (this == null) {
        NULL_PART
    } else {
        "${targetId}:${calloutKey}:${highlight?.describe()}"
    }

/**
 * Build this tick's coach snapshot for the active runner, or
 * [TutorialCoachSnapshot.absent] when nothing of it should render.
 */
internal fun tutorialCoachContent(active: TutorialRunner): TutorialCoachSnapshot {
    // Awaiting takes priority, so a completed or failed status produces no end panel while the
    // coach is still awaited.
    val awaiting = active.awaitingCoach
    val completed = !awaiting && active.status == TutorialDirector.Status.Completed

    return when {
        awaiting -> {
            // With no coach body key recorded, nothing renders, even though the runner is
            // awaiting.
            val body = active.lastCoachKey ?: return TutorialCoachSnapshot.absent
            val step = active.director.currentStep as? TutorialStep.Coach
            // The board overlay is on only when the current step is a Coach step that asks for the
            // board; any other step type gives false.
            val board = step?.showsBoard == true
            val focus = active.lastFocus
            // The upcoming wait choice is only peeked for a preamble to a human wait; otherwise
            // waitKind and waitPayload stay null and the spotlight cannot park on a claim button.
            val waitChoice = if (active.isPreambleToHumanWait) active.peekNextWaitChoice() else null
            // A Coach step gets its authored scene; otherwise a plain scene is assembled from the
            // runner's last body, diagram and focus.
            val scene =
                if (step != null) {
                    TutorialSlideNav.coachScene(active.scenario, step)
                } else {
                    SlideScene(active.scenario.titleKey, body, active.lastDiagram, focus, null)
                }
            // When the board overlay shows, the diagram is dropped in favour of the board;
            // offersNext and offersExit keep their false defaults on coach slides.
            TutorialCoachSnapshot(
                visible = true,
                mode = TutorialCoachSnapshot.Mode.Coach,
                titleKey = active.scenario.titleKey,
                bodyKey = body,
                primaryKey = "tutorial.next",
                diagram = if (board) TutorialDiagram.None else active.lastDiagram,
                focus = focus,
                offersBack = TutorialSlideNav.canGoBack(active),
                boardOverlay = board,
                awaitingCoach = true,
                isPreambleToHumanWait = active.isPreambleToHumanWait,
                waitKind = waitChoice?.match?.kind,
                waitPayload = waitChoice?.match?.payload,
                lessonId = active.scenario.id,
                scene = scene,
                presentation = step?.presentation ?: SlidePresentation.standard,
            )
        }
        completed -> {
            // hasNext is tested before the summary, so the final lesson always shows the
            // all-finished panel, using its summary as body if it has one.
            val hasNext = TutorialCatalog.nextAfter(active.scenario.id) != null
            val summary = active.scenario.completeSummaryKey
            val offerBack = TutorialSlideNav.canGoBack(active)
            // For example, a middle lesson with no summary returns absent here, while the last
            // lesson without a summary still gets the all-finished body.
            when {
                // Final lesson: no Next advance; Exit returns to the menu.
                !hasNext -> {
                    completeScene(
                        titleKey = "tutorial.all_finished",
                        bodyKey = summary ?: "tutorial.all_finished_body",
                        primaryKey = "menu.exit",
                        offersExit = true,
                        offersBack = offerBack,
                        lessonId = active.scenario.id,
                    )
                }
                // A lesson summary is acknowledged before advancing.
                summary != null -> {
                    completeScene(
                        titleKey = "tutorial.complete",
                        bodyKey = summary,
                        primaryKey = "tutorial.next_lesson",
                        offersNext = true,
                        offersBack = offerBack,
                        lessonId = active.scenario.id,
                    )
                }
                // No summary: no end panel.
                else -> TutorialCoachSnapshot.absent
            }
        }
        // Reached only when not awaiting and not completed; the failed panel offers neither Next
        // nor Exit, only its restart primary and possibly Back.
        active.status == TutorialDirector.Status.Failed -> {
            completeScene(
                titleKey = "tutorial.failed",
                bodyKey = "tutorial.failed_body",
                primaryKey = "menu.restart_tutorial",
                offersBack = TutorialSlideNav.canGoBack(active),
                lessonId = active.scenario.id,
            )
        }
        else -> TutorialCoachSnapshot.absent
    }
}

/** Snapshot for an end panel (completed or failed lesson). */
private fun completeScene(
    titleKey: String,
    bodyKey: String,
    primaryKey: String,
    offersNext: Boolean = false,
    offersExit: Boolean = false,
    offersBack: Boolean = false,
    lessonId: String,
): TutorialCoachSnapshot =
    TutorialCoachSnapshot(
        visible = true,
        mode = TutorialCoachSnapshot.Mode.Complete,
        titleKey = titleKey,
        bodyKey = bodyKey,
        primaryKey = primaryKey,
        offersBack = offersBack,
        offersNext = offersNext,
        offersExit = offersExit,
        lessonId = lessonId,
        scene = SlideScene(titleKey, bodyKey),
        presentation = SlidePresentation.endPanel,
    )

/**
 * Resolve the spotlight's live rect from the frame's anchor regions; null
 * when no board overlay is shown.
 */
internal fun tutorialCoachLiveFocus(
    values: TutorialCoachSnapshot,
    regions: Map<String, Rect>?,
): Rect? {
    // Hidden snapshots and slides without the board overlay never get a live spotlight, whatever
    // focus they carry.
    if (!values.visible || !values.boardOverlay) return null
    // Focus is only honoured while the coach is awaited; otherwise TutorialLiveFocus resolves from
    // the wait choice alone.
    val focusedTarget = if (values.awaitingCoach) values.focus else null
    return when (
        val park =
            TutorialLiveFocus.resolve(
                targetId = focusedTarget?.targetId,
                calloutKey = focusedTarget?.calloutKey,
                waitKind = values.waitKind,
                waitPayload = values.waitPayload,
            )
    ) {
        is TutorialLiveFocus.Park.Target -> targetAnchor(regions, park.targetId)
        is TutorialLiveFocus.Park.ClaimButton -> claimAnchor(regions, park.kind, park.payload)

        // The hand prompt anchor is read directly; a missing regions map or key yields null.
        TutorialLiveFocus.Park.HandPrompt -> regions?.get("board.hand.prompt")

        TutorialLiveFocus.Park.None -> null
    }
}

/**
 * With a payload the anchor for that exact claim is used, else the anchor for any claim of that
 * kind; no regions gives null.
 */
private fun claimAnchor(
    regions: Map<String, Rect>?,
    kind: ChoiceKind,
    payload: Int?,
): Rect? {
    return if (regions == null) {
        null
    } else if (payload != null) {
        regions[BoardAnchors.claim(kind, payload)]
    } else {
        regions[BoardAnchors.claimAny(kind)]
    }
}

private fun targetAnchor(
    regions: Map<String, Rect>?,
    targetId: String,
): Rect? {
    if (regions == null) return null
    // These two targets only use their own anchor and give null if it is absent.
    return if (targetId == "river.last" || targetId == "wall.live") {
        regions[BoardAnchors.target(targetId)]
    } else {
        // Other targets fall back to the hand prompt anchor when they have no anchor and do not
        // parse as a tile; a target that parses as a tile but has no anchor gives null.
        regions[BoardAnchors.target(targetId)]
            ?: if (TutorialTargets.parseTile(targetId) == null) {
                regions["board.hand.prompt"]
            } else {
                null
            }
    }
}
