package valtaren.zungjunggame.render.reference

/**
 * Loads bundled reference markdown.
 */
internal interface ReferenceAssetSource {
    /** Relative asset path; returns null when the asset does not exist. */
    fun readText(relativePath: String): String?
}
