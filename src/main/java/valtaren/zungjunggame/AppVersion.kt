/*
 * Holds compile-time version constants: numeric parts, display name and label, version code and a
 * dirty flag.
 */
package valtaren.zungjunggame

/**
 * Semantic version `major.minor.build`.
 */
object AppVersion {
    const val MAJOR = 0
    const val MINOR = 3
    const val BUILD = 917
    const val NAME = "0.3.917"
    const val CODE = 917
    const val LABEL = "0.3.917+"
    const val DIRTY = true
}
