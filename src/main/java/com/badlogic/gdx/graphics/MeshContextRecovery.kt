package com.badlogic.gdx.graphics

import com.badlogic.gdx.Application
import com.badlogic.gdx.graphics.glutils.VertexBufferObjectWithVAO
import com.badlogic.gdx.graphics.glutils.dropCachedAttributeLocations

/** Invalidates the GL buffers of every managed mesh of [app] after the GL context was lost. */
internal fun invalidateMeshesAfterContextLoss(app: Application) {
    // Returns quietly when no mesh was ever registered for this application.
    val managed = Mesh.meshes.get(app) ?: return
    for (mesh in managed) {
        mesh.vertices.invalidate()
        val vbo = mesh.vertices
        // Only the VAO-backed buffer keeps attribute locations, which belong to the old context
        // and must be looked up again.
        if (vbo is VertexBufferObjectWithVAO) vbo.dropCachedAttributeLocations()
        mesh.indices.invalidate()
    }
}
