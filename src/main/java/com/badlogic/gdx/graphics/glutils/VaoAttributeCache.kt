/*
 * Empties the attribute-location cache held by a VertexBufferObjectWithVAO.
 */
package com.badlogic.gdx.graphics.glutils

internal fun VertexBufferObjectWithVAO.dropCachedAttributeLocations() {
    cachedLocations.clear()
}
