/*
 * Chooses the reference asset loader. Once Gdx.app is set it uses libGDX internal files; otherwise
 * it searches for an assets folder on disk near the working directory and fails with an error if
 * none is found.
 */
package valtaren.zungjunggame.render.reference

import com.badlogic.gdx.Gdx
import java.io.File

/** Picks Gdx assets when the app is initialized, otherwise disk `assets/`. */
internal object ReferenceAssetSources {
    fun default(): ReferenceAssetSource {
        if (Gdx.app != null) return GdxReferenceAssetSource()
        val root =
            findAssetsRoot()
                ?: error(
                    "No reference assets: Gdx is not initialized and assets/ was not found from the working " +
                        "directory (${File(".").absolutePath}). Load ReferenceCatalog only after ApplicationListener.create.",
                )
        return FileReferenceAssetSource(root)
    }

    fun findAssetsRoot(): File? {
        val cwd = File(".").canonicalFile
        val candidates =
            listOf(
                File(cwd, "assets"),
                File(cwd.parentFile, "assets"),
                File(cwd, "../assets"),
            )
        // A candidate is accepted only if it contains a reference subdirectory. The list order
        // makes the working directory's own assets folder win over the parent's.
        return candidates.firstOrNull { File(it, "reference").isDirectory }
    }
}
