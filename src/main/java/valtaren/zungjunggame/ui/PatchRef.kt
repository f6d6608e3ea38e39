package valtaren.zungjunggame.ui

import com.badlogic.gdx.graphics.g2d.NinePatch

/**
 * A reference to a nine-patch frame.
 */
@JvmInline
value class PatchRef(val patch: NinePatch)
