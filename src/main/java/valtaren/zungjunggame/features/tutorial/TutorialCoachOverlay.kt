/*
 * Runs the tutorial coach overlay from per-frame snapshots. `applyScene` compares each
 * `TutorialCoachSnapshot` with what is on screen, shows, hides or leaves the current beat through
 * a `SlidePresenter`, and drives the wall-build and seat-winds diagram views. `render` then runs
 * in two steps: `planFrame` lays out the copy, buttons and fold and stores the button and content
 * rects in fields, and `paintFrame` draws from that plan. Pointer handlers and the desktop cursor
 * read the stored rects, so hit-testing reflects the most recent render. Deals and handoffs
 * exported by the wall-build view are queued for the caller to drain once through
 * `consumeCommittedDeal` and `consumeWallHandoff`.
 */
package valtaren.zungjunggame.features.tutorial

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.Disposable

import valtaren.zungjunggame.i18n.L10n
import valtaren.zungjunggame.input.InputProfile
import valtaren.zungjunggame.platform.UiCursor
import valtaren.zungjunggame.render.assets.WhitePixel
import valtaren.zungjunggame.render.fonts.Fonts
import valtaren.zungjunggame.render.seatwinds.SeatWindsView
import valtaren.zungjunggame.render.tiles.TileEasing
import valtaren.zungjunggame.render.ui.OverlayChrome
import valtaren.zungjunggame.render.wallbuild.WallBuildDeal
import valtaren.zungjunggame.render.wallbuild.WallBuildHandoffSnapshot
import valtaren.zungjunggame.render.wallbuild.WallBuildView
import valtaren.zungjunggame.tutorial.TutorialDiagram
import valtaren.zungjunggame.tutorial.TutorialFocus
import valtaren.zungjunggame.tutorial.slide.SlideChannel
import valtaren.zungjunggame.tutorial.slide.SlideFrame
import valtaren.zungjunggame.tutorial.slide.SlidePresenter
import valtaren.zungjunggame.tutorial.slide.SlideScene
import valtaren.zungjunggame.tutorial.slide.layout.SlideChromeLayout
import valtaren.zungjunggame.tutorial.slide.layout.SlideViewport
import valtaren.zungjunggame.ui.GestureSurface
import valtaren.zungjunggame.ui.Rect

/** Tutorial coach chrome: palette [CoachPalette], copy/links [CoachCopyText], diagrams/focus [CoachDiagramTiles]. */
class TutorialCoachOverlay : Disposable, GestureSurface<TutorialCoachOverlay.PointerUpResult> {
  /**
   * Outcome of a pointer release: `onPointerUp` sets at most one field, and an all-default result
   * means nothing was hit or the copy fold took the release.
   */
  data class PointerUpResult(
    val primary: Boolean = false,
    val back: Boolean = false,
    val linkHref: String? = null,
  )

  /**
   * Set only by `showInternal` and cleared only by `hideInternal`; it gates rendering, hit tests
   * and `needsFrames`.
   */
  var visible: Boolean = false
    private set
  /**
   * The offer flags are copied from the snapshot on every show and reset to false on hide; callers
   * can read them but not set them.
   */
  var offersNext: Boolean = false
    private set
  var offersExit: Boolean = false
    private set
  var offersBack: Boolean = false
    private set
  /**
   * Chooses the primary label: Coach always shows `tutorial.next`, while Complete shows the text
   * for `primaryKey`.
   */
  var mode: TutorialCoachSnapshot.Mode = TutorialCoachSnapshot.Mode.Coach
    private set

  private var titleKey: String = ""
  private var bodyKey: String = ""
  /**
   * The same default key is restored by `hideInternal`.
   */
  private var primaryKey: String = "menu.restart_tutorial"
  private var diagram: TutorialDiagram = TutorialDiagram.None
  private var focus: TutorialFocus? = null
  /**
   * Refreshed from the presenter on each visible `applyScene`; it supplies each channel's alpha
   * and a vertical offset expressed as a fraction of the content height.
   */
  private var slideFrame: SlideFrame = SlideFrame.SETTLED
  /** True only while the slide is in its static ready layer (Idle) — body links are inert otherwise. */
  private var allowBodyLinks = false
  /** Beat-wide board dim + copy island ([TutorialCoachSnapshot.boardOverlay]) vs on-table card. */
  private var boardOverlay = false
  /** Felt cover over the board on a board-overlay beat: set to 1 on reveal, then faded to 0. */
  private var boardOverlayFelt = 0f
  /** Copy island reveal fold — translucent panel pushed down to reveal what lies above it. */
  internal val copyFold = CoachCopyFold()
  /** Wall-build diagram (see [WallBuildView]). */
  private val wallBuildView = WallBuildView()
  /** Seat/prevailing compass on the full-bleed backdrop ([TutorialDiagram.SeatWinds]). */
  private val seatWindsView = SeatWindsView()
  /** Deal last installed in, or exported from, [wallBuildView]. */
  private var installedDeal: WallBuildDeal? = null
  /** Exported deal waiting for [consumeCommittedDeal]. */
  private var committedDeal: WallBuildDeal? = null
  /** Exported wall-build handoff waiting for [consumeWallHandoff]. */
  private var committedHandoff: WallBuildHandoffSnapshot? = null
  /** Last exported handoff, so an unchanged export is not committed again. */
  private var lastHandoff: WallBuildHandoffSnapshot? = null
  /**
   * Screen rect of the live-board focus target. It is cleared at the start of each `planFrame` and
   * set again from the caller's `Rect` in `paintFrame`.
   */
  private var liveFocusAnchor: AnchorRect? = null

  /**
   * Kept separate from `appliedLessonId` so that a first snapshot whose `lessonId` is null still
   * counts as a new lesson.
   */
  private var hasAppliedLesson: Boolean = false
  private var appliedLessonId: String? = null
  private var lastScene: SlideScene? = null
  /**
   * These three fields hold the current leave intent, so a run of identical leaving snapshots
   * requests an advance only once.
   */
  private var leaveRequested: Boolean = false
  private var requestedToward: SlideScene? = null
  private var requestedPreserve: Boolean = true
  /**
   * Set when the presenter finishes its exit or an advance is ignored; `applyScene` reports it
   * once and then clears it.
   */
  private var leaveComplete: Boolean = false
  /** True when this `visible=false` was the last beat's slide-out finishing (not a user jump). */
  private var completedSlideLeave: Boolean = false
  /**
   * Key of the last snapshot passed to `showInternal`; a different key makes the overlay apply the
   * scene again.
   */
  private var appliedKey: String? = null
  /** [TutorialCoachSnapshot.sceneKey] currently on screen — title-only diffs keep the fold open. */
  private var appliedSceneKey: String? = null
  private val slidePresenter = SlidePresenter()
  /**
   * Caller's hint, stored on each paint, that forces the hand cursor.
   */
  private var handPointerActive: Boolean = false

  /**
   * Shared scratch layout used for measuring, drawing buttons and by `diagramTiles`; every
   * `setText` overwrites it, so read the width or height immediately afterwards.
   */
  private val glyphLayout = GlyphLayout()
  private val copy = CoachCopyText()
  private val diagramTiles = CoachDiagramTiles(glyphLayout)
  private val focusChrome = CoachFocusChrome()
  private val copyScrim = CoachCopyScrim()
  /**
   * NOT-A-SEQUENCE peel: [notASequencePhase] is the current beat (1 or 2, 0 = none);
   * [notASequencePeelT] eases 0→1 after a phase change.
   */
  private var notASequencePhase: Int = 0
  /**
   * A value of 1 means settled; it is set to 0 only when the phase changes to a non-zero beat.
   */
  private var notASequencePeelT = 1f

  /**
   * Button and content rects written by `planFrame` and read by hit tests and the cursor between
   * renders; they stay at zero until the first render.
   */
  private var primaryLeft = 0f
  private var primaryBottom = 0f
  private var primaryW = 0f
  private var primaryH = 0f
  private var backLeft = 0f
  private var backBottom = 0f
  private var backW = 0f
  private var backH = 0f
  private var contentLeft = 0f
  private var contentBottom = 0f
  private var contentW = 0f
  private var contentH = 0f

  private fun whitePixel(): Texture = WhitePixel.get()

  /**
   * True while any animation still has work to do. For example, a felt cover at 0.3 keeps frames
   * coming until it fades to 0, and so does a peel that is below 1.
   */
  fun needsFrames(): Boolean =
    visible &&
      (slidePresenter.needsFrames() ||
        wallBuildView.needsFrames() ||
        seatWindsView.needsFrames() ||
        (notASequencePhase > 0 && notASequencePeelT < 1f) ||
        boardOverlayFelt > 0f ||
        copyFold.animating(boardOverlay))

  internal val slidePhase: SlidePresenter.Phase
    get() = slidePresenter.phase

  internal fun copyFoldAnimating(): Boolean = copyFold.animating(boardOverlay)

  /**
   * Per-frame entry point. Steps run in this order: a lesson reset, then leave handling, then show
   * or hide, then the animation advance. It returns true once after a leave completes; a call with
   * `dtSec` <= 0 returns false and keeps the flag for the next positive-dt call.
   */
  fun applyScene(values: TutorialCoachSnapshot, dtSec: Float): Boolean {
    val newLesson = !hasAppliedLesson || values.lessonId != appliedLessonId
    if (newLesson) {
      hasAppliedLesson = true
      appliedLessonId = values.lessonId
      lastScene = null
      appliedKey = null
      appliedSceneKey = null
      completedSlideLeave = false
      // Drops the wall-build state and cached deals so nothing from the previous lesson is
      // compared against or committed again.
      wallBuildView.clearLesson()
      installedDeal = null
      committedDeal = null
      committedHandoff = null
      lastHandoff = null
    }
    // Runs before show or hide, so a leave acts on the scene that is currently visible.
    applyLeave(values)
    if (!values.visible) {
      if (visible) hideInternal()
    } else if (values.key != appliedKey || !visible) {
      // Captured before `showInternal` sets `visible` to true.
      val wasVisible = visible
      appliedKey = values.key
      showInternal(values, newLesson, wasVisible)
    }
    if (visible) {
      slidePresenter.update(dtSec)
      slideFrame = slidePresenter.frame()
      allowBodyLinks = slidePresenter.phase == SlidePresenter.Phase.Idle
      update(dtSec)
      // Runs after `update` on each frame so that dice or wall changes made inside the wall-build
      // view are exported.
      if (diagram == TutorialDiagram.WallBuild && !boardOverlay) {
        captureCommittedDeal()
        captureHandoff()
      }
    }
    if (dtSec <= 0f) return false
    val done = leaveComplete
    leaveComplete = false
    return done
  }

  /**
   * One-shot drain: it returns the pending deal and clears it, so the next call yields null until
   * a different deal is exported.
   */
  fun consumeCommittedDeal(): WallBuildDeal? {
    val deal = committedDeal ?: return null
    committedDeal = null
    return deal
  }

  fun consumeWallHandoff(): WallBuildHandoffSnapshot? {
    val snapshot = committedHandoff ?: return null
    committedHandoff = null
    return snapshot
  }

  /**
   * Skips empty exports and exports equal to the last one. For example, the same snapshot exported
   * on two frames is committed only the first time.
   */
  private fun captureHandoff() {
    val snapshot = wallBuildView.exportHandoffSnapshot()
    if (snapshot.isEmpty || snapshot == lastHandoff) return
    lastHandoff = snapshot
    committedHandoff = snapshot
  }

  /**
   * Clears the stored intent when the overlay is hidden or the snapshot is not leaving. A new
   * direction or continuity flag aborts an exit already in progress and requests a fresh advance.
   */
  private fun applyLeave(values: TutorialCoachSnapshot) {
    if (!visible) {
      leaveRequested = false
      requestedToward = null
      return
    }
    if (!values.leaving) {
      leaveRequested = false
      requestedToward = null
      return
    }
    val sameIntent = leaveRequested &&
      requestedToward == values.leaveToward &&
      requestedPreserve == values.leavePreserveContinuity
    if (sameIntent) return
    leaveRequested = true
    requestedToward = values.leaveToward
    requestedPreserve = values.leavePreserveContinuity
    if (slidePresenter.phase == SlidePresenter.Phase.Exiting) {
      slidePresenter.abortLeave()
    }
    // When the presenter ignores the advance, completion is reported at once here instead of
    // through `onExitComplete`.
    if (slidePresenter.requestAdvance(
        values.leaveToward,
        values.leavePreserveContinuity,
      ) == SlidePresenter.AdvanceResult.Ignored
    ) {
      leaveComplete = true
      leaveRequested = false
    }
  }

  private fun showInternal(values: TutorialCoachSnapshot, newLesson: Boolean, wasVisible: Boolean) {
    // Captures the outgoing wall-build handoff before `diagram` and `boardOverlay` are overwritten
    // below, because afterwards this check may no longer hold.
    if (diagram == TutorialDiagram.WallBuild && !boardOverlay) {
      captureHandoff()
    }
    mode = values.mode
    offersNext = values.offersNext
    offersExit = values.offersExit
    offersBack = values.offersBack
    titleKey = values.titleKey
    bodyKey = values.bodyKey
    primaryKey = values.primaryKey
    diagram = values.diagram
    focus = values.focus
    boardOverlay = values.boardOverlay
    // Non-overlay beats drop the felt cover. An overlay beat with `revealTable` restarts it at 1;
    // any other overlay beat leaves the current fade running.
    if (!boardOverlay) boardOverlayFelt = 0f
    else if (values.revealTable) boardOverlayFelt = 1f
    visible = true
    syncNotASequenceAnimation(values.bodyKey, values.diagram)
    if (values.diagram == TutorialDiagram.WallBuild && !boardOverlay) {
      // The deal is installed only when it differs from `installedDeal`, so showing the same deal
      // again does not install it a second time.
      values.wallDeal?.let { deal ->
        if (deal != installedDeal) {
          wallBuildView.installDeal(deal)
          installedDeal = deal
        }
      }
      wallBuildView.present(values.bodyKey)
      captureCommittedDeal()
    } else {
      wallBuildView.suspend()
    }
    if (values.diagram == TutorialDiagram.SeatWinds && !boardOverlay) {
      seatWindsView.present(values.bodyKey)
    } else {
      seatWindsView.suspend()
    }
    // With no explicit scene, one is built from the snapshot's own fields, and the final
    // positional argument is null.
    val target = values.scene
      ?: SlideScene(
        titleKey = values.titleKey,
        bodyKey = values.bodyKey,
        diagram = values.diagram,
        focus = values.focus,
        null,
      )
    // Change within the same scene (e.g. title only): the fold stays where it is.
    val arrivedFromSlide = completedSlideLeave
    completedSlideLeave = false
    // True only for a key change within the same `sceneKey` of an already visible lesson, and only
    // when the change did not follow a slide-out.
    val sameSceneArrival = wasVisible && !newLesson && !arrivedFromSlide &&
      values.sceneKey == appliedSceneKey
    // Every other arrival resets the fold to open.
    if (!sameSceneArrival) copyFold.snapOpen()
    // A new lesson or a fresh scene keeps continuity; a slide-out arrival or a same-scene change does not.
    val preserve = when {
      newLesson -> true
      arrivedFromSlide -> false
      sameSceneArrival -> false
      else -> true
    }
    // The exit callback marks both the leave completion and the slide-out, so the next
    // `showInternal` treats its arrival as coming from a slide.
    slidePresenter.show(
      scene = target,
      presentation = values.presentation,
      // Without the outgoing scene the presenter keeps no continuity.
      previous = lastScene.takeIf { preserve },
      onExitComplete = {
        leaveComplete = true
        completedSlideLeave = true
      },
    )
    lastScene = target
    appliedSceneKey = values.sceneKey
  }

  /**
   * `exportDeal` returns null for no deal, and an export equal to the installed deal is skipped.
   * Updating `installedDeal` stops the same deal from being committed twice.
   */
  private fun captureCommittedDeal() {
    val dice = wallBuildView.exportDeal() ?: return
    if (dice == installedDeal) return
    installedDeal = dice
    committedDeal = dice
  }

  /**
   * Restores the initial field values. The cached and committed deals and handoffs are left in
   * place, so they can still be consumed after a hide.
   */
  private fun hideInternal() {
    visible = false
    offersNext = false
    offersExit = false
    offersBack = false
    titleKey = ""
    bodyKey = ""
    primaryKey = "menu.restart_tutorial"
    diagram = TutorialDiagram.None
    focus = null
    boardOverlay = false
    boardOverlayFelt = 0f
    slideFrame = SlideFrame.SETTLED
    allowBodyLinks = false
    notASequencePhase = 0
    notASequencePeelT = 1f
    copy.reset()
    wallBuildView.suspend()
    seatWindsView.suspend()
    diagramTiles.clearAnchors()
    liveFocusAnchor = null
    handPointerActive = false
    backW = 0f
    backH = 0f
    copyFold.cancel()
    slidePresenter.hide()
    lastScene = null
    appliedKey = null
    appliedSceneKey = null
    completedSlideLeave = false
  }

  /**
   * Advances the time-based animations. With `dtSec` 0.1, the peel rises by 0.1/0.42 ≈ 0.238 and
   * the felt falls by 0.1/0.55 ≈ 0.182, each clamped to the range 0..1.
   */
  private fun update(dtSec: Float) {
    if (!visible || dtSec <= 0f) return
    if (diagram == TutorialDiagram.NotASequenceRun && notASequencePhase > 0 && notASequencePeelT < 1f) {
      notASequencePeelT = (notASequencePeelT + dtSec / NOT_A_SEQUENCE_PEEL_SEC).coerceAtMost(1f)
    }
    if (diagram == TutorialDiagram.WallBuild) wallBuildView.update(dtSec)
    if (diagram == TutorialDiagram.SeatWinds) seatWindsView.update(dtSec)
    if (boardOverlay && boardOverlayFelt > 0f) {
      boardOverlayFelt = (boardOverlayFelt - dtSec / BOARD_OVERLAY_FELT_FADE_SEC)
        .coerceAtLeast(0f)
    }
    copyFold.advance(dtSec, boardOverlay)
  }

  /**
   * Example: moving from aside3 to aside6 changes the phase from 1 to 2 and restarts the peel at
   * 0. The same key again, or any unlisted key that maps to 0 while already at 0, changes nothing.
   */
  private fun syncNotASequenceAnimation(bodyKey: String, diagram: TutorialDiagram) {
    if (diagram != TutorialDiagram.NotASequenceRun) {
      notASequencePhase = 0
      notASequencePeelT = 1f
      return
    }
    val phase = notASequencePhaseFor(bodyKey)
    if (phase == notASequencePhase) return
    notASequencePhase = phase
    notASequencePeelT = if (phase != 0) 0f else 1f
  }

  private fun notASequencePhaseFor(bodyKey: String): Int =
    when (bodyKey) {
      "tutorial.orient.numbers.four_aside3" -> 1
      "tutorial.orient.numbers.four_aside6" -> 2
      else -> 0
    }

  private fun channelAlpha(channel: SlideChannel): Float = slideFrame.alphaOf(channel)
  /**
   * Example: an offset of 0.1 with a `contentH` of 500 moves the channel 50 px. `contentH` comes
   * from the previous `planFrame`.
   */
  private fun channelOffsetY(channel: SlideChannel): Float =
    slideFrame.offsetYOf(channel) * contentH

  /** Whether a point hits the fold tab, back, primary, or an active body link. */
  private fun hitsControl(worldX: Float, worldY: Float): Boolean {
    if (!visible) return false
    if (copyFold.contains(worldX, worldY)) return true // pull tab
    if (offersBack && backW > 0f && inRect(worldX, worldY, backLeft, backBottom, backW, backH)) {
      return true
    }
    if (inRect(worldX, worldY, primaryLeft, primaryBottom, primaryW, primaryH)) return true
    return allowBodyLinks && copy.linkAt(worldX, worldY) != null
  }

  /**
   * Links resolve only while the overlay is visible and the slide is idle.
   */
  private fun linkAt(worldX: Float, worldY: Float): String? =
    if (!visible || !allowBodyLinks) null else copy.linkAt(worldX, worldY)

  /**
   * Returning true claims the gesture for this surface.
   */
  override fun onPointerDown(worldX: Float, worldY: Float): Boolean {
    // The copy fold gets the press first; otherwise any control under the pointer claims it.
    if (visible && copyFold.onDown(worldX, worldY)) return true
    return hitsControl(worldX, worldY)
  }

  /**
   * Only the copy fold follows drags, and no result is produced until the release.
   */
  override fun onPointerDrag(worldX: Float, worldY: Float): PointerUpResult? {
    copyFold.onDrag(worldX)
    return null
  }

  /**
   * The fold is asked first even when the overlay is hidden, so a drag it already started still
   * ends there. Back is tested before primary.
   */
  override fun onPointerUp(worldX: Float, worldY: Float): PointerUpResult {
    // Copy-fold release wins first — a tab grab never falls through to the overlay buttons under it.
    if (copyFold.onUp(worldX, worldY) != null) return PointerUpResult()
    if (!visible) return PointerUpResult()
    if (offersBack && backW > 0f && inRect(worldX, worldY, backLeft, backBottom, backW, backH)) {
      return PointerUpResult(back = true)
    }
    if (inRect(worldX, worldY, primaryLeft, primaryBottom, primaryW, primaryH)) {
      return PointerUpResult(primary = true)
    }
    return PointerUpResult(linkHref = linkAt(worldX, worldY))
  }

  override fun cancelGesture() = copyFold.cancel()

  /**
   * A NaN pointer coordinate means there is no pointer, for example on touch with no active press;
   * such a pointer disables hover and sets the arrow cursor.
   */
  fun render(
    batch: SpriteBatch,
    screenW: Float,
    screenH: Float,
    pointerWorldX: Float = Float.NaN,
    pointerWorldY: Float = Float.NaN,
    liveFocus: Rect? = null,
    handPointerActive: Boolean = false,
  ) {
    if (!visible) return
    val plan = planFrame(screenW, screenH)
    paintFrame(batch, screenW, screenH, pointerWorldX, pointerWorldY,
      liveFocus, handPointerActive, plan)
  }

  /**
   * Computes this frame's layout and, as a side effect, stores the button and content rects in
   * fields. It throws an `IllegalStateException` on the wall-count beat when the wall view has no
   * dice faces.
   */
  private fun planFrame(screenW: Float, screenH: Float): FramePlan {
    liveFocusAnchor = null
    Fonts.ensureCreated()
    // A touch profile changes the viewport and narrows the gap between buttons from 14 to 12 px.
    val touch = InputProfile.detect() == InputProfile.Touch
    val vp = SlideViewport(screenW, screenH, touch, Fonts.uiScale)
    // On board-overlay beats the card diagram slot is never used, even for a tile diagram.
    val hasTileDiagram = !boardOverlay && diagram in TILE_DIAGRAMS

    val titleFont = Fonts.labelActive
    Fonts.ensureDocFonts()
    val bodyLineHeight = Fonts.docBody.lineHeight
    val btnFont = Fonts.button
    val title = copy.title(titleKey)
    val countBeat = if (bodyKey == "tutorial.orient.wall.count") {
      val faces = wallBuildView.diceFacesOrNull()
        ?: error("count beat requires a committed dice roll")
      Triple(faces.first, faces.second, faces.third)
    } else null
    val body = copy.body(bodyKey, focus, countBeat)
    copy.prepare(body)

    val primaryLabel = when (mode) {
      TutorialCoachSnapshot.Mode.Coach -> L10n.get("tutorial.next")
      TutorialCoachSnapshot.Mode.Complete -> L10n.get(primaryKey)
    }
    val backLabel = if (offersBack) L10n.get("tutorial.back") else ""

    // The layout pulls text heights and the primary label width through callbacks at whatever
    // scale and width it tries.
    val chrome = SlideChromeLayout.plan(
      vp = vp,
      hasTileDiagram = hasTileDiagram,
      titleEmpty = title.isEmpty(),
      bodyEmpty = body.isEmpty(),
      titleLineHeight = titleFont.lineHeight,
      bodyLineHeight = bodyLineHeight,
      buttonLineHeight = btnFont.lineHeight,
      measureTitleH = { scale, maxW -> measureWrapped(titleFont, title, scale, maxW) },
      measureBodyH = { scale, maxW -> copy.measureBodyH(maxW, scale) },
      measurePrimaryLabelW = {
        glyphLayout.setText(btnFont, primaryLabel)
        glyphLayout.width
      },
    )
    // Back shares the primary button's height and bottom, so the two sit on one row.
    primaryH = chrome.primaryH
    primaryBottom = chrome.primaryBottom
    backH = chrome.primaryH
    backBottom = chrome.primaryBottom
    val btnGap = Fonts.px(if (touch) 12f else 14f)
    glyphLayout.setText(btnFont, primaryLabel)
    val primaryLabelW = glyphLayout.width
    // Example at a px scale of 1: a 60 px label gives max(140, 108) = 140, capped at the screen
    // width minus both paddings. This width is used only when a back button is shown.
    primaryW = maxOf(Fonts.px(140f), Fonts.px(48f) + primaryLabelW).coerceAtMost(screenW - chrome.padX * 2f)
    if (offersBack && backLabel.isNotEmpty()) {
      glyphLayout.setText(btnFont, backLabel)
      val backLabelW = glyphLayout.width
      backW = maxOf(Fonts.px(120f), Fonts.px(48f) + backLabelW).coerceAtMost(screenW - chrome.padX * 2f)
      // Centers the back and primary pair. With a screen width of 1000, back 120, gap 14 and
      // primary 140, `blockW` is 274, back starts at 363 and primary at 497.
      val blockW = backW + btnGap + primaryW
      val blockLeft = (screenW - blockW) * 0.5f
      backLeft = blockLeft
      primaryLeft = blockLeft + backW + btnGap
    } else {
      // With no back button, the primary button keeps the layout plan's own size and position.
      backW = 0f
      backLeft = 0f
      primaryW = chrome.primaryW
      primaryLeft = chrome.primaryLeft
    }
    contentLeft = chrome.padX
    contentW = screenW - chrome.padX * 2f
    contentBottom = chrome.primaryBottom
    // `contentH` spans from the button bottom up to the title top and scales the channel offsets
    // used by `channelOffsetY`.
    contentH = chrome.titleTop - chrome.primaryBottom

    val titleA = channelAlpha(SlideChannel.Title)
    val bodyA = channelAlpha(SlideChannel.Body)
    val titleDy = channelOffsetY(SlideChannel.Title)
    val bodyDy = channelOffsetY(SlideChannel.Body)

    // With no title and no body, the scrim bottom sits at the screen top. The `!(h > 0f)` form
    // also treats a NaN height as empty.
    val copyScrimBottom = if (!(chrome.titleH > 0f) && !(chrome.bodyH > 0f)) {
      screenH
    } else {
      SlideChromeLayout.copyScrimBottom(chrome, titleDy, bodyDy)
        .coerceIn(0f, screenH)
    }
    val buttonBandTop = SlideChromeLayout.buttonBandTop(chrome)

    // Reveal-fold shift: the copy band (content + panel) is drawn lower by the fold's offset.
    val eased = if (boardOverlay) TileEasing.easeOutCubic(copyFold.reveal) else 1f
    val hasCopyBand = boardOverlay && (chrome.titleH > 0f || chrome.bodyH > 0f)
    val copyShift = copyFold.place(hasCopyBand, screenW, screenH,
      copyScrimBottom, buttonBandTop, vp.uiScale, eased)
    // Clamped to the screen so the shifted scrim edge never leaves the range 0..screenH.
    val visualScrimBottom = (copyScrimBottom + copyShift).coerceIn(0f, screenH)

    return FramePlan(
      vp = vp,
      chrome = chrome,
      titleFont = titleFont,
      title = title,
      body = body,
      primaryLabel = primaryLabel,
      backLabel = backLabel,
      hasTileDiagram = hasTileDiagram,
      titleA = titleA,
      bodyA = bodyA,
      titleDy = titleDy,
      bodyDy = bodyDy,
      copyShift = copyShift,
      buttonBandTop = buttonBandTop,
      visualScrimBottom = visualScrimBottom,
    )
  }

  /**
   * Temporarily multiplies the font's current scale and measures the wrapped height at `maxW`.
   * `finally` restores the scale even if `setText` throws. Empty text returns 0 without touching
   * the font.
   */
  private fun measureWrapped(font: BitmapFont, text: String, scale: Float, maxW: Float): Float {
    if (text.isEmpty()) return 0f
    val prevSx = font.data.scaleX
    val prevSy = font.data.scaleY
    font.data.setScale(prevSx * scale, prevSy * scale)
    try {
      glyphLayout.setText(font, text, Color.WHITE, maxW, Align.center, true)
      return glyphLayout.height
    } finally {
      font.data.setScale(prevSx, prevSy)
    }
  }

  /**
   * Per-frame values handed from `planFrame` to `paintFrame` so that drawing uses exactly the
   * layout that was measured.
   */
  private class FramePlan(
    val vp: SlideViewport,
    val chrome: SlideChromeLayout.Plan,
    val titleFont: BitmapFont,
    val title: String,
    val body: String,
    val primaryLabel: String,
    val backLabel: String,
    val hasTileDiagram: Boolean,
    val titleA: Float,
    val bodyA: Float,
    val titleDy: Float,
    val bodyDy: Float,
    val copyShift: Float,
    val buttonBandTop: Float,
    val visualScrimBottom: Float,
  )

  /**
   * Paints from back to front: backdrop, copy, diagram or live focus, buttons, then the fold
   * handle. The hover cursor is updated last.
   */
  private fun paintFrame(
    batch: SpriteBatch,
    screenW: Float,
    screenH: Float,
    pointerWorldX: Float,
    pointerWorldY: Float,
    liveFocus: Rect?,
    handPointerActive: Boolean,
    plan: FramePlan,
  ) {
    val px = whitePixel()
    /**
     * The live anchor comes from the caller on every paint; a null `liveFocus` leaves it null.
     */
    liveFocusAnchor = liveFocus?.let { AnchorRect(it.left, it.bottom, it.width, it.height) }
    this.handPointerActive = handPointerActive
    val vp = plan.vp
    val chrome = plan.chrome
    val titleFont = plan.titleFont
    val title = plan.title
    val body = plan.body
    val primaryLabel = plan.primaryLabel
    val backLabel = plan.backLabel
    val hasTileDiagram = plan.hasTileDiagram
    val titleA = plan.titleA
    val bodyA = plan.bodyA
    val titleDy = plan.titleDy
    val bodyDy = plan.bodyDy
    val copyShift = plan.copyShift
    val buttonBandTop = plan.buttonBandTop
    val visualScrimBottom = plan.visualScrimBottom

    // 1. Backdrop — felt dim over the board on overlay beats; solid felt otherwise.
    if (boardOverlay) {
      copyScrim.drawFeltDim(batch, px, screenW, screenH, visualScrimBottom, buttonBandTop, boardOverlayFelt)
    } else {
      copyScrim.drawSolidFelt(batch, px, screenW, screenH)
    }

    // 2. Title + body copy (announcement / card slot)
    if (title.isNotEmpty() && titleA > 0.01f) {
      withFontScale(titleFont, chrome.titleScale) {
        // The title takes the palette gold at the channel's alpha, and the font colour is reset to
        // white afterwards so the shared font is not left tinted.
        titleFont.setColor(Color(CoachPalette.gold.r, CoachPalette.gold.g, CoachPalette.gold.b, titleA))
        titleFont.draw(batch, title, chrome.textLeft, chrome.titleTop + titleDy + copyShift, chrome.maxTextW, Align.center, true)
        titleFont.setColor(Color.WHITE)
      }
    }
    if (body.isNotEmpty() && bodyA > 0.01f) {
      copy.drawBody(batch, chrome.textLeft, chrome.bodyTop + bodyDy + copyShift, chrome.maxTextW, chrome.bodyScale, bodyA, pointerWorldX, pointerWorldY)
    }

    // 3. Diagram slot (card only)
    diagramTiles.clearAnchors()
    val diagramA = channelAlpha(SlideChannel.Diagram)
    /**
     * The diagram is drawn only when the slot is taller than 40 scaled px.
     */
    if (hasTileDiagram && chrome.diagramH > Fonts.px(40f) && diagramA > 0.01f) {
      // The batch tint is saved and restored so that the diagram alpha does not leak into the
      // buttons.
      val sb = batch.color.cpy()
      batch.setColor(1f, 1f, 1f, diagramA)
      when (diagram) {
        TutorialDiagram.WallBuild -> {
          wallBuildView.ensureArea(chrome.diagramLeft, chrome.diagramBottom, chrome.diagramW, chrome.diagramH)
          wallBuildView.draw(batch, diagramTiles.drawer(), px, diagramA)
        }
        TutorialDiagram.SeatWinds -> {
          seatWindsView.ensureArea(chrome.diagramLeft, chrome.diagramBottom, chrome.diagramW, chrome.diagramH)
          seatWindsView.draw(batch, px, diagramA)
        }
        else -> diagramTiles.draw(
          batch, diagram, vp, chrome.diagramLeft, chrome.diagramBottom, chrome.diagramW, chrome.diagramH,
          slideFrame,
          CoachDiagramTiles.NotASequencePeel(notASequencePhase, notASequencePeelT),
          bodyKey,
        )
      }
      batch.setColor(sb)
      paintDiagramFocus(batch, px, screenW, screenH, chrome)
    } else if (boardOverlay) {
      paintLiveFocus(batch, px, screenW, visualScrimBottom, buttonBandTop)
    }

    // 4. Buttons (slide chrome)
    val primaryA = channelAlpha(SlideChannel.Primary)
    if (primaryA > 0.01f) {
      if (offersBack && backW > 0f && backLabel.isNotEmpty()) {
        drawTableButton(batch, px, backLabel, backLeft, backBottom, backW, backH, pointerWorldX, pointerWorldY, emphasized = false, alpha = primaryA)
      }
      drawTableButton(batch, px, primaryLabel, primaryLeft, primaryBottom, primaryW, primaryH, pointerWorldX, pointerWorldY, emphasized = true, alpha = primaryA)
    }

    // 5. Copy band reveal handle (board overlay only; fades with the title/body channels)
    if (boardOverlay && copyFold.w > 1f && copyFold.h > 1f) {
      copyScrim.drawHandle(batch, copyFold, maxOf(titleA, bodyA), pointerWorldX, pointerWorldY,
        screenW, screenH, visualScrimBottom)
    }

    updateDesktopCursor(pointerWorldX, pointerWorldY)
  }

  /**
   * Needs both a focus and a drawn anchor for its `targetId`. `avoidBottom` passes the top edge of
   * the primary button.
   */
  private fun paintDiagramFocus(
    batch: SpriteBatch,
    px: Texture,
    screenW: Float,
    screenH: Float,
    chrome: SlideChromeLayout.Plan,
  ) {
    val f = focus ?: return
    val anchor = diagramTiles.anchorFor(f.targetId) ?: return
    focusChrome.diagramLeft = chrome.diagramLeft
    focusChrome.diagramBottom = chrome.diagramBottom
    focusChrome.diagramW = chrome.diagramW
    focusChrome.diagramH = chrome.diagramH
    focusChrome.paintDiagramFocus(batch, px, screenW, screenH, anchor, f, slideFrame, diagramTiles,
      avoidBottom = primaryBottom + primaryH)
  }

  /**
   * Publishes the live rect as the anchor for the focus target before painting around it.
   */
  private fun paintLiveFocus(
    batch: SpriteBatch,
    px: Texture,
    screenW: Float,
    copyScrimBottom: Float,
    buttonBandTop: Float,
  ) {
    val f = focus ?: return
    val live = liveFocusAnchor ?: return
    diagramTiles.publishAnchor(f.targetId, live)
    focusChrome.paintLiveFocus(batch, px, screenW, live, f, slideFrame, copyScrimBottom, buttonBandTop)
  }

  /** Hand cursor over any interactive chrome, the live focus tile, or when the caller asks; arrow otherwise. */
  private fun updateDesktopCursor(pointerWorldX: Float, pointerWorldY: Float) {
    // Only hover-capable input profiles change the cursor, and a NaN pointer falls back to the
    // arrow.
    if (!InputProfile.detect().usesHover) return
    if (pointerWorldX.isNaN() || pointerWorldY.isNaN()) {
      UiCursor.arrow()
      return
    }
    val onCopyTab = copyFold.contains(pointerWorldX, pointerWorldY)
    val onLink = allowBodyLinks && copy.linkAt(pointerWorldX, pointerWorldY) != null
    val onBack = offersBack && backW > 0f &&
      inRect(pointerWorldX, pointerWorldY, backLeft, backBottom, backW, backH)
    val onPrimary =
      inRect(pointerWorldX, pointerWorldY, primaryLeft, primaryBottom, primaryW, primaryH)
    val onLiveFocus = liveFocusAnchor?.let { live ->
      inRect(pointerWorldX, pointerWorldY, live.left, live.bottom, live.w, live.h)
    } == true
    if (onCopyTab || onLink || onBack || onPrimary || onLiveFocus || handPointerActive) {
      UiCursor.hand()
    } else {
      UiCursor.arrow()
    }
  }

  /**
   * Multiplies the current scale, for example 1.0 × 1.25 gives 1.25 inside `block`, and restores
   * it in `finally` even if drawing throws.
   */
  private inline fun withFontScale(font: BitmapFont, scale: Float, block: () -> Unit) {
    val prevSx = font.data.scaleX
    val prevSy = font.data.scaleY
    font.data.setScale(prevSx * scale, prevSy * scale)
    try {
      block()
    } finally {
      font.data.setScale(prevSx, prevSy)
    }
  }

  /**
   * The fill depends on whether the button is emphasized and whether it is hovered, and `alpha`
   * multiplies every colour's alpha channel. Emphasized and hovered buttons get a gold rim and a
   * lighter label.
   */
  private fun drawTableButton(
    batch: SpriteBatch,
    px: Texture,
    label: String,
    left: Float,
    bottom: Float,
    w: Float,
    h: Float,
    pointerX: Float,
    pointerY: Float,
    emphasized: Boolean,
    alpha: Float = 1f,
  ) {
    val hover = !pointerX.isNaN() && !pointerY.isNaN() && inRect(pointerX, pointerY, left, bottom, w, h)
    val bg = when {
      emphasized && hover -> Color(0.20f, 0.44f, 0.28f, 0.94f * alpha)
      emphasized -> Color(0.16f, 0.38f, 0.24f, 0.9f * alpha)
      hover -> Color(0.14f, 0.36f, 0.24f, 0.88f * alpha)
      else -> Color(0.08f, 0.28f, 0.18f, 0.72f * alpha)
    }
    val rim = when {
      emphasized || hover -> Color(CoachPalette.gold.r, CoachPalette.gold.g, CoachPalette.gold.b, CoachPalette.gold.a * alpha)
      else -> Color(0.80f, 0.88f, 0.70f, 0.40f * alpha)
    }
    OverlayChrome.drawPanel(batch, px, left, bottom, w, h, bg, rim, OverlayChrome.buttonRimPx())
    val font = Fonts.button
    // Measured with the same wrap width used for drawing, so the height matches the text as drawn.
    glyphLayout.setText(font, label, Color.WHITE, w - Fonts.px(16f), Align.center, true)
    val labelColor = when {
      emphasized || hover -> Color(1f, 0.96f, 0.82f, alpha)
      else -> Color(CoachPalette.ivory.r, CoachPalette.ivory.g, CoachPalette.ivory.b, alpha)
    }
    font.setColor(labelColor)
    // `BitmapFont` draws from the top line, so adding half the text height to the vertical center
    // centers the label. The label is inset 8 px on each side.
    font.draw(batch, label, left + Fonts.px(8f), bottom + h * 0.5f + glyphLayout.height * 0.5f, w - Fonts.px(16f), Align.center, true)
    font.setColor(Color.WHITE)
  }

  override fun dispose() {
    diagramTiles.dispose()
    copyScrim.dispose()
    copy.close()
  }

  /**
   * Edges are inclusive, so a point exactly on the right or top edge counts as inside.
   */
  private fun inRect(x: Float, y: Float, left: Float, bottom: Float, w: Float, h: Float): Boolean =
    x >= left && x <= left + w && y >= bottom && y <= bottom + h

  companion object {
    /**
     * Durations in seconds: about 0.42 s for a full peel and 0.55 s for the felt cover to fade
     * from 1 to 0.
     */
    private const val NOT_A_SEQUENCE_PEEL_SEC = 0.42f
    private const val BOARD_OVERLAY_FELT_FADE_SEC = 0.55f
    /**
     * Diagrams that occupy the card's diagram slot. Any diagram not in this set, `None` among
     * them, never draws there.
     */
    private val TILE_DIAGRAMS = setOf(
      TutorialDiagram.ThreeSuits,
      TutorialDiagram.Honors,
      TutorialDiagram.TileTypes,
      TutorialDiagram.SequenceExample,
      TutorialDiagram.NotASequenceRun,
      TutorialDiagram.WallBuild,
      TutorialDiagram.RegularHand,
      TutorialDiagram.SetKinds,
      TutorialDiagram.KongAsTriplet,
      TutorialDiagram.SeatWinds,
      TutorialDiagram.TileTags,
    )
  }
}
