/*
 * Reads reference markdown through libGDX internal file handles, decoding it as UTF-8, and returns
 * null when the handle does not exist.
 */
package valtaren.zungjunggame.render.reference

import com.badlogic.gdx.Gdx

/** Loads bundled markdown via libGDX internal assets. */
internal class GdxReferenceAssetSource : ReferenceAssetSource {
    override fun readText(relativePath: String): String? {
        val h = Gdx.files.internal(relativePath)
        if (!h.exists()) return null
        return h.readString("UTF-8")
    }
}
