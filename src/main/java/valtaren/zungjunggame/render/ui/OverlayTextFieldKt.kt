/*
 * Reads modifier state from the global libGDX input, counting either Control key or SYM as
 * command. Both functions return false while Gdx.input is not yet set.
 */
@file:JvmName("OverlayTextFieldKt")

package valtaren.zungjunggame.render.ui

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input

fun overlayCommandPressed(): Boolean {
    val ink = Gdx.input ?: return false
    return ink.isKeyPressed(Input.Keys.CONTROL_LEFT) ||
        ink.isKeyPressed(Input.Keys.CONTROL_RIGHT) ||
        ink.isKeyPressed(Input.Keys.SYM)
}

fun overlayShiftPressed(): Boolean {
    val ink = Gdx.input ?: return false
    return ink.isKeyPressed(Input.Keys.SHIFT_LEFT) ||
        ink.isKeyPressed(Input.Keys.SHIFT_RIGHT)
}
