package valtaren.zungjunggame.chart

/** One time-axis tick: the position (epoch ms, UTC) plus its display label. */
data class TimeTick(val epochMs: Long, val label: String)
