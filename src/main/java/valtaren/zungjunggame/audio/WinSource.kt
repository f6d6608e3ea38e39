package valtaren.zungjunggame.audio

/**
 * Where a winning hand's final tile came from, relative to this device.
 *
 * Presentation-only: it lets my own win sound different from someone else's.
 */
enum class WinSource {
    /** No real source seat (self-draw). */
    SelfDraw,

    /** The winning tile came from MY seat. */
    FromMe,

    /** From any seat but mine. */
    FromOther,
}
