/*
 * Hosts the tutorial shell as a route layer. Layout measures the shell into a gesture region and a
 * transformed content space. Each motion frame rebuilds the tutorial view and reconciles it with
 * the stored route state. It then advances the shell and writes the state back only when it
 * changed. Painting stacks the backdrop, child layer 0, the spotlight hint, child layer 1 and the
 * chrome. Scroll and state gestures arriving through GestureBridge become route-state writes
 * through shellStateAction.
 */
package valtaren.zungjunggame.features.tutorial

import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import valtaren.zungjunggame.i18n.L10n
import valtaren.zungjunggame.render.fonts.Fonts
import valtaren.zungjunggame.runtime.appModel
import valtaren.zungjunggame.ui.Canvas
import valtaren.zungjunggame.ui.ComponentAction
import valtaren.zungjunggame.ui.ComponentId
import valtaren.zungjunggame.ui.Frame
import valtaren.zungjunggame.ui.GestureBridge
import valtaren.zungjunggame.ui.Layout
import valtaren.zungjunggame.ui.RouteUiActions
import valtaren.zungjunggame.ui.SpaceChildren
import valtaren.zungjunggame.ui.SpaceProvider
import valtaren.zungjunggame.ui.StatePort
import valtaren.zungjunggame.ui.Transform
import valtaren.zungjunggame.ui.stack.Route

/**
 * The default measure lays out the shell only when both width and height are positive, so a
 * zero-sized frame measures the existing layout. A scroll gesture copies its position into the
 * stored state, or into defaults when none is stored, so drawer and tab fields are kept.
 */
class TutorialShellComponent(
    route: Route,
    private val shell: () -> TutorialShell,
    private val camera: () -> Camera = { OrthographicCamera() },
    private val measure: (Float, Float) -> TutorialShellGeometry = { w, h ->
        shell().apply { if (w > 0f && h > 0f) layout(w, h) }.measureGeometry()
    },
    private val state: StatePort<TutorialShellState> = StatePort { null }
) : GestureBridge<TutorialShellVerdict>(
    surface = { shell() },
    actionFor = { TutorialShellActions.actionFor(it) },
    scrollActionFor = { pos ->
        val currentState = state.read() ?: TutorialShellState()
        shellStateAction(currentState.copy(tocScrollY = pos), state)
    },
    stateActionFor = { v -> shellStateAction(v.state, state) }
), SpaceProvider {

    override val id: ComponentId = ComponentId(route.key)

    // This is the key from the previous motion, and it is null before the first one;
    // shellReconcile compares it with the new view to decide whether to reveal or reset the
    // scroll.
    private var lastReconcile: ShellReconcileKey? = null
    // This stays false until the first motion, so only that first show is told to snap.
    private var snapped = false

    override fun draw(frame: Frame, canvas: Canvas) {
        super<SpaceProvider>.draw(frame, canvas)
    }

    override fun layout(frame: Frame): Layout {
        val constraints = frame.constraints
        val geometry = measure(constraints.worldWidth, constraints.worldHeight)
        val body = geometry.body
        val content = geometry.content
        return Layout(
            gestureRegions = listOfNotNull(body),
            space = content?.let { Transform(it, geometry.reserved) }
        )
    }

    override fun motion(frame: Frame) {
        val model = frame.appModel().tutorial
        val view = tutorialShellView(model)
        // This separates "nothing stored" from "stored state equal to defaults", which
        // currentState alone cannot show.
        val storedMissing = state.read() == null
        val currentState = state.read() ?: TutorialShellState()
        val reconcile = shellReconcile(lastReconcile, view, storedMissing)
        val shown = shell().show(
            view = view,
            state = currentState,
            snap = !snapped,
            reveal = reconcile.reveal,
            resetScroll = reconcile.resetScroll
        )
        snapped = true
        lastReconcile = ShellReconcileKey(view)
        // The scroll returned by advance replaces the one from show, so an animated scroll is
        // persisted each frame.
        val scroll = shell().advance(frame.constraints.deltaSec)
        val writeBack = shown.copy(tocScrollY = scroll)
        // The write is skipped when nothing changed, so idle frames emit no actions.
        if (writeBack != currentState) {
            frame.emit(RouteUiActions.write(TutorialShellCodec, writeBack))
        }
    }

    override fun paintSpace(frame: Frame, layout: Layout, canvas: Canvas, children: SpaceChildren) {
        val model = frame.appModel().tutorial
        val view = tutorialShellView(model)
        val c = frame.constraints
        val active = shell()
        active.renderBackdrop(canvas.batch, c.worldWidth, c.worldHeight)
        children.paint(0)

        // When layout.space is null, the hint falls back to world size.
        canvas.withTransform(layout.space) {
            renderSpotlightHint(
                canvas.batch,
                layout.space?.rect?.width ?: c.worldWidth,
                layout.space?.rect?.height ?: c.worldHeight,
                view
            )
        }

        children.paint(1)

        active.renderChrome(canvas.batch, camera(), c.pointerX, c.pointerY)

        // Repainting is requested only while the drawer is still moving.
        if (active.drawerAnimating()) {
            frame.keepPainting()
        }
    }

    /**
     * 보드를 호스팅 중이고 퀴즈·코치가 열려 있지 않을 때 마지막 스포트라이트 안내 문구를 그린다.
     */
    private fun renderSpotlightHint(
        batch: SpriteBatch,
        screenW: Float,
        screenH: Float,
        view: TutorialShellView
    ) {
        if (!view.hosted) return
        if (!view.showsBoard) return
        if (view.quizVisible || view.coachVisible) return
        val token = view.lastSpotlight ?: return
        if (token.isBlank()) return
        // Any token not listed falls back to the generic label.
        val label = when (token) {
            "hand" -> L10n["tutorial.spotlight.hand"]
            "river.last" -> L10n["tutorial.spotlight.river"]
            "wall.dead" -> L10n["tutorial.spotlight.wall_dead"]
            "wall.live" -> L10n["tutorial.spotlight.wall_live"]
            else -> L10n["tutorial.spotlight.generic"]
        }
        Fonts.ensureCreated()
        val f = Fonts.button
        spotlightGlyph.setText(f, label)
        val pad = Fonts.px(14f)
        val padV = Fonts.px(8f)
        val chipW = spotlightGlyph.width + pad * 2f
        val chipH = spotlightGlyph.height + padV * 2f
        // This centres the label horizontally at 72% of the height; e.g. screenW 800 and chipW 200
        // give cx 300, and screenH 600 gives cy 432. The text is drawn one vertical pad below the
        // chip's top edge.
        val cx = (screenW - chipW) * 0.5f
        val cy = screenH * 0.72f
        f.color = Color(1f, 0.92f, 0.45f, 0.95f)
        f.draw(batch, label, cx + pad, cy + chipH - padV)
        // Fonts.button is shared, so its colour is reset after drawing the hint.
        f.color = Color.WHITE
    }

    // One layout object is reused for every hint measurement instead of being allocated per paint.
    private val spotlightGlyph = GlyphLayout()
}

/**
 * Returns null when the new state equals the stored one, or equals defaults when nothing is
 * stored, so unchanged gestures emit no write.
 */
internal fun shellStateAction(
    current: TutorialShellState,
    state: StatePort<TutorialShellState>
): ComponentAction? =
    if (current == (state.read() ?: TutorialShellState())) null
    else RouteUiActions.write(TutorialShellCodec, current)
