package valtaren.zungjunggame.ui

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.math.Matrix4
import com.badlogic.gdx.math.Rectangle
import com.badlogic.gdx.scenes.scene2d.utils.ScissorStack
import com.badlogic.gdx.utils.Disposable

/**
 * Renderer adapter: executes [DrawOp]s against a libGDX [SpriteBatch].
 *
 * [whitePixel] is injected (not created), so [dispose]-ing the Canvas releases nothing.
 */
class Canvas(
    val batch: SpriteBatch,
    private val whitePixel: () -> Texture,
) : Disposable {
    /** Open [ScissorStack] depth pushed by this canvas. */
    private var clipDepth: Int = 0

    /** Whether each open clip actually pushed a scissor, innermost last. */
    private val clipPushed = ArrayDeque<Boolean>()

    /** Dispatch a leaf [op]. */
    fun run(op: DrawOp) {
        when (op) {
            is DrawOp.FilledRect -> runFilledRect(op)
            is DrawOp.Texture -> runTexture(op)
            is DrawOp.NinePatch -> op.patch.patch.draw(
                batch,
                op.rect.left,
                op.rect.bottom,
                op.rect.width,
                op.rect.height,
            )
            is DrawOp.Text -> runText(op)
            is DrawOp.PushClip -> runPushClip(op)
            DrawOp.PopClip -> runPopClip()
        }
    }

    /**
     * Render [block] translated so a child authored in rect-local coordinates (origin at its
     * bottom-left) lands at [x],[y] in world space. The batch is flushed before AND after
     * swapping [com.badlogic.gdx.graphics.g2d.Batch.transformMatrix] so queued draws keep the
     * matrix they were queued with.
     */
    fun at(x: Float, y: Float, block: () -> Unit) {
        // Draws queued before the swap must be emitted with the old matrix, otherwise they would
        // be moved by this translation too.
        batch.flush()
        val previous = Matrix4(batch.transformMatrix)
        // Translate a copy so the saved matrix stays untouched for the restore.
        batch.transformMatrix = Matrix4(previous).translate(x, y, 0f)
        // The finally block restores the matrix even if block throws, so one failing child cannot
        // shift every later draw.
        try {
            block()
        } finally {
            // Flush while the translated matrix is still set, so the child's queued draws land
            // where they were authored.
            batch.flush()
            batch.transformMatrix = previous
        }
    }

    /**
     * Render [block] inside [transform]'s coordinate space (or directly in the parent's when it
     * is null).
     */
    fun withTransform(transform: Transform?, block: () -> Unit) {
        // A null transform means the child is already in parent coordinates, so it skips the two
        // flushes at() costs.
        if (transform == null) block() else at(transform.rect.left, transform.rect.bottom, block)
    }

    override fun dispose() {}

    private fun runFilledRect(op: DrawOp.FilledRect) {
        // Snapshot the tint before changing it, so the next op draws with the color that was set
        // before this fill.
        val previous = batch.color.cpy()
        batch.color = op.color
        // A solid fill stretches the white pixel texture over the rect.
        batch.draw(whitePixel(), op.rect.left, op.rect.bottom, op.rect.width, op.rect.height)
        batch.color = previous
    }

    private fun runTexture(op: DrawOp.Texture) {
        val tint = op.color
        // Without a tint the texture draws with whatever color the batch already has, and nothing
        // needs restoring.
        if (tint == null) {
            batch.draw(op.texture.region, op.rect.left, op.rect.bottom, op.rect.width, op.rect.height)
            return
        }
        val previous = batch.color.cpy()
        batch.color = tint
        batch.draw(op.texture.region, op.rect.left, op.rect.bottom, op.rect.width, op.rect.height)
        batch.color = previous
    }

    private fun runText(op: DrawOp.Text) {
        val font = op.font.font
        val tint = op.color
        if (tint == null) {
            font.draw(batch, op.text, op.x, op.y)
            return
        }
        // BitmapFont carries its own color: set it, draw, RESTORE. Skipping the restore leaks
        // the tint into every later label drawn with this font.
        val previous = font.color.cpy()
        font.color = tint
        font.draw(batch, op.text, op.x, op.y)
        font.color = previous
    }

    private fun runPushClip(op: DrawOp.PushClip) {
        // Everything queued so far must NOT inherit this clip: flush before scissoring.
        batch.flush()
        clipPushed.addLast(ScissorStack.pushScissors(Rectangle(op.rect.left, op.rect.bottom, op.rect.width, op.rect.height)))
        // The depth counts only pushes made here, so runPopClip never pops scissors pushed by
        // other code.
        clipDepth++
    }

    private fun runPopClip() {
        // A stray pop without a matching push is ignored instead of throwing.
        if (clipDepth <= 0) return
        // Queued draws inside the clip must reach the GPU before the scissor is removed, or they
        // render unclipped.
        batch.flush()
        if (clipPushed.removeLast()) ScissorStack.popScissors()
        clipDepth--
    }
}
