/*
 * Draws a translucent fill for the active seat: a four-corner quad plus a triangle from the quad's
 * 0–1 edge out to an apex point. It pauses the caller's SpriteBatch, issues nine coloured vertices
 * through a lazily created ImmediateModeRenderer20, then resumes the batch. Colours come from
 * ActiveSeatFelt, and dispose releases the renderer.
 */
package valtaren.zungjunggame.render.table

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.glutils.ImmediateModeRenderer20
import com.badlogic.gdx.math.Matrix4
import com.badlogic.gdx.utils.Disposable

class ActiveSeatTriangle : Disposable {
    /**
     * Created on the first draw that gets past the early returns, and cleared by dispose so a
     * later draw recreates it.
     */
    private var triangles: ImmediateModeRenderer20? = null
    private val combined = Matrix4()

    /** 四隅 `corners` の四角形と、辺 0–1 から `apexX/Y` へ伸びる三角形を塗る。 */
    fun draw(batch: SpriteBatch, corners: FloatArray, apexX: Float, apexY: Float) {
        // Needs four x,y pairs; shorter arrays draw nothing.
        if (corners.size < 8) return
        val wash = ActiveSeatFelt.wash()
        // Nearly transparent fills are skipped entirely.
        if (wash[3] <= 0.01f) return
        val apexWash = ActiveSeatFelt.wash(0f)
        // The batch must be ended before the immediate renderer issues its own GL draw, and it is
        // begun again afterwards.
        batch.end()
        Gdx.gl.glEnable(GL20.GL_BLEND)
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA)
        var r = triangles
        if (r == null) {
            // Capacity is nine vertices with per-vertex colour and no normals or texture
            // coordinates, which is exactly the three triangles below.
            r = ImmediateModeRenderer20(9, false, true, 0)
            triangles = r
        }
        // Uses the batch's projection times transform so the vertices share the sprites'
        // coordinate space.
        combined.set(batch.projectionMatrix).mul(batch.transformMatrix)
        r.begin(combined, GL20.GL_TRIANGLES)
        vertex(r, wash, corners[0], corners[1])
        vertex(r, wash, corners[2], corners[3])
        // Only the apex takes the wash(0f) colour, so that triangle's colour varies from the edge
        // toward the apex.
        vertex(r, apexWash, apexX, apexY)
        vertex(r, wash, corners[0], corners[1])
        vertex(r, wash, corners[2], corners[3])
        vertex(r, wash, corners[4], corners[5])
        // The quad is split along the 0–2 diagonal into triangles (0,1,2) and (0,2,3).
        vertex(r, wash, corners[0], corners[1])
        vertex(r, wash, corners[4], corners[5])
        vertex(r, wash, corners[6], corners[7])
        r.end()
        batch.begin()
    }

    override fun dispose() {
        triangles?.dispose()
        triangles = null
    }

    private fun vertex(r: ImmediateModeRenderer20, wash: FloatArray, x: Float, y: Float) {
        r.color(wash[0], wash[1], wash[2], wash[3])
        r.vertex(x, y, 0f)
    }
}
