package valtaren.zungjunggame.ui

import com.badlogic.gdx.graphics.Color

/**
 * One drawn thing, in draw order.
 */
sealed interface DrawOp {
    /**
     * Fills rect with a flat color; unlike Texture and Text, the color is required because there
     * is nothing else to draw.
     */
    data class FilledRect(val rect: Rect, val color: Color) : DrawOp

    /**
     * A texture region mapped into [rect]. If [color] is null the region draws untinted;
     * a non-null [color] tints it.
     */
    data class Texture(val texture: TextureRef, val rect: Rect, val color: Color? = null) : DrawOp

    /** A nine-patch frame, stretched to [rect]. */
    data class NinePatch(val patch: PatchRef, val rect: Rect) : DrawOp

    /**
     * A piece of text with its origin at ([x], [y]) in the view's local frame.
     */
    data class Text(val font: FontRef, val text: String, val x: Float, val y: Float, val color: Color? = null) : DrawOp

    /**
     * Push [rect] (in the view's local frame) as a clip for the following ops, until the
     * matching [PopClip].
     */
    data class PushClip(val rect: Rect) : DrawOp

    /** Pop the most recent [PushClip], restoring the enclosing clip. */
    data object PopClip : DrawOp
}
