package valtaren.zungjunggame.render.reference

import java.io.File

/** Loads bundled markdown from the `assets/` directory on disk. */
internal class FileReferenceAssetSource(private val assetsRoot: File) : ReferenceAssetSource {
    override fun readText(relativePath: String): String? {
        // Asset paths always use '/', converted here for the host file system.
        val f = File(assetsRoot, relativePath.replace('/', File.separatorChar))
        // Directories and missing files both yield null, matching the interface contract.
        if (!f.isFile) return null
        return f.readText(Charsets.UTF_8)
    }
}
