package valtaren.zungjunggame.ui

import com.badlogic.gdx.graphics.g2d.TextureRegion

/** Wraps a texture region. */
@JvmInline
value class TextureRef(val region: TextureRegion)
