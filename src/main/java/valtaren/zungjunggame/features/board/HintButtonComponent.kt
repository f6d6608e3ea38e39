/*
 * Connects a hint button overlay to the frame cycle. Layout measures a hit rectangle and registers
 * a tap action on it, and draw renders the widget at the current pointer position. Both read
 * render facts fresh from renderInput on each call. They share one lazily created widget, so
 * overlay() runs at most once, on first use.
 */
package valtaren.zungjunggame.features.board

import valtaren.zungjunggame.render.hint.HintButtonGeometry
import valtaren.zungjunggame.render.hint.HintButtonOverlay
import valtaren.zungjunggame.ui.Canvas
import valtaren.zungjunggame.ui.Component
import valtaren.zungjunggame.ui.ComponentAction
import valtaren.zungjunggame.ui.ComponentId
import valtaren.zungjunggame.ui.Frame
import valtaren.zungjunggame.ui.HitRegions
import valtaren.zungjunggame.ui.Layout
import valtaren.zungjunggame.ui.Rect
import valtaren.zungjunggame.ui.stack.Route

/**
 * The hint button overlay component. Render facts are read per frame through [renderInput]; the
 * button widget is created lazily from [overlay].
 */
internal class HintButtonComponent(
  route: Route,
  private val overlay: () -> HintButtonOverlay,
  private val renderInput: () -> HintButtonRenderInput = { HintButtonRenderInput() },
  measure: ((Float, Float) -> HintButtonGeometry)? = null,
) : Component {
  // The id comes from the route key, which is the same key HintButtonFeature registers this
  // component's factory under.
  override val id: ComponentId = ComponentId(route.key)

  private val widget: HintButtonOverlay by lazy { overlay() }

  // A caller-supplied measure replaces this default entirely. The default re-reads renderInput on
  // every call, so the geometry follows the latest render facts.
  private val measure: (Float, Float) -> HintButtonGeometry =
    measure ?: { worldWidth, worldHeight ->
      val input = renderInput()
      // For example, a box with cx=100, cy=50, w=40 and h=20 becomes Rect(80, 40, 40, 20).
      val box =
        widget.hitBox(
          rowRightX = input.rowRightX,
          rowCenterY = input.rowCenterY,
          handH = input.handH,
          screenW = worldWidth,
          screenH = worldHeight,
          edgeInsetBottom = input.edgeInsetBottom,
        )
      // The hit box is centred on (cx, cy); convert it to a top-left based rect.
      HintButtonGeometry(
        hit = Rect(box.cx - box.w * 0.5f, box.cy - box.h * 0.5f, box.w, box.h),
      )
    }

  override fun layout(frame: Frame): Layout {
    val constraints = frame.constraints
    val measured = measure(constraints.worldWidth, constraints.worldHeight)
    val regions = HitRegions<valtaren.zungjunggame.ui.ComponentAction>()
    // A region is added only when the measured hit is non-null. With a null hit, the layout has no
    // hit regions.
    measured.hit?.let { regions.add(it, valtaren.zungjunggame.ui.ComponentAction("hintButton.tap")) }
    return Layout(hitRegions = regions)
  }

  // Drawing and the default measure read the same render facts, so the painted button matches the
  // hit rectangle unless a custom measure was supplied.
  override fun draw(frame: Frame, canvas: Canvas) {
    val c = frame.constraints
    val input = renderInput()
    widget.render(
      batch = canvas.batch,
      rowRightX = input.rowRightX,
      rowCenterY = input.rowCenterY,
      handH = input.handH,
      screenW = c.worldWidth,
      screenH = c.worldHeight,
      edgeInsetBottom = input.edgeInsetBottom,
      pointerWorldX = c.pointerX,
      pointerWorldY = c.pointerY,
      mode = input.mode,
    )
  }
}
