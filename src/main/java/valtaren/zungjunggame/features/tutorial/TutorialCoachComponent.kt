/*
 * Connects a tutorial coach overlay, fetched from the supplied function on each call, to the frame
 * cycle. motion advances the overlay with the scene from the app model and the frame delta, then
 * turns its completion flag and any pending deal or wall handoff into component actions. draw
 * applies the same scene with zero delta and renders it, using the lesson board's layout regions
 * for focus and hover state.
 */
package valtaren.zungjunggame.features.tutorial

import valtaren.zungjunggame.runtime.appModel
import valtaren.zungjunggame.ui.Canvas
import valtaren.zungjunggame.ui.Component
import valtaren.zungjunggame.ui.ComponentAction
import valtaren.zungjunggame.ui.ComponentId
import valtaren.zungjunggame.ui.Frame
import valtaren.zungjunggame.ui.GestureBridge
import valtaren.zungjunggame.ui.Layout
import valtaren.zungjunggame.ui.Rect
import valtaren.zungjunggame.ui.stack.Route

/**
 * Renders the tutorial coach overlay and turns its gestures and events into component actions.
 */
class TutorialCoachComponent(route: Route, private val overlay: () -> TutorialCoachOverlay) :
  GestureBridge<TutorialCoachOverlay.PointerUpResult>({ overlay() }, TutorialCoachActions::actionFor),
  Component {
  override val id: ComponentId = ComponentId(route.key)
  private val boardRoute = Route.Overlay("tutorial_lesson").key

  override fun motion(frame: Frame) {
    val coach = overlay()
    val scene = frame.appModel().tutorial.coach
    // Only the delta passed here advances the overlay, since draw applies the scene with zero; a
    // true result emits the leave-complete action.
    if (coach.applyScene(scene, frame.constraints.deltaSec)) {
      frame.emit(ComponentAction("tutorialCoach.leaveComplete"))
    }
    // A null result emits nothing, so each deal or handoff action fires only when the overlay has
    // one pending.
    coach.consumeCommittedDeal()?.let { deal ->
      frame.emit(ComponentAction("tutorialCoach.wallDeal", mapOf("deal" to deal)))
    }
    coach.consumeWallHandoff()?.let { handoff ->
      frame.emit(ComponentAction("tutorialCoach.wallHandoff", mapOf("handoff" to handoff)))
    }
    if (coach.needsFrames()) frame.keepPainting()
  }

  override fun layout(frame: Frame): Layout {
    val c = frame.constraints
    // A world of 1 or less on either axis, such as 0 by 600, yields no panel and no gesture
    // region.
    val root = if (c.worldWidth > 1f && c.worldHeight > 1f) Rect(0f, 0f, c.worldWidth, c.worldHeight) else null
    return Layout(panel = root, gestureRegions = listOfNotNull(root))
  }

  override fun draw(frame: Frame, canvas: Canvas) {
    val coach = overlay()
    val scene = frame.appModel().tutorial.coach
    coach.applyScene(scene, 0f)
    val regions = frame.layouts.of(boardRoute)?.regions
    // The board exposes this region while the pointer hovers a hand tile.
    val handPointer = regions != null && regions.containsKey("board.hand.hover")
    val focus = tutorialCoachLiveFocus(scene, regions)
    coach.render(canvas.batch, frame.constraints.worldWidth, frame.constraints.worldHeight, frame.constraints.pointerX, frame.constraints.pointerY, focus, handPointer)
    if (coach.copyFoldAnimating()) frame.keepPainting()
  }
}
