package valtaren.zungjunggame.ui

import com.badlogic.gdx.graphics.g2d.BitmapFont

/**
 * A resolved font, backed by a libGDX `BitmapFont`.
 */
@JvmInline
value class FontRef(val font: BitmapFont)
