package valtaren.zungjunggame.render.ui

import valtaren.zungjunggame.render.fonts.Fonts

/**
 * Extra world units added around a control's painted bounds for touch input.
 */
fun tapSlopPx(): Float = Fonts.px(12f)
