package valtaren.zungjunggame.app

/**
 * Whether the stack flush is due: the stack ([stackChanged]) or route UI state ([routeUiChanged])
 * changed, and at least [intervalMs] have elapsed since the last flush at [lastFlushMs].
 */
internal fun stackFlushDue(
    stackChanged: Boolean,
    routeUiChanged: Boolean,
    nowMs: Long,
    lastFlushMs: Long,
    intervalMs: Long,
): Boolean = (stackChanged || routeUiChanged) && nowMs - lastFlushMs >= intervalMs
