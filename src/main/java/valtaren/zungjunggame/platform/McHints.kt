package valtaren.zungjunggame.platform

/** MC-hint capability flag; off by default. */
object McHints {
    var enabled: Boolean = false
}
