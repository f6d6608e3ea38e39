@file:JvmName("ChartGestureKt")

package valtaren.zungjunggame.chart

/**
 * Apply one [ChartGesture] to this viewport. [contentWidthPx] is the on-screen chart
 * pixel width used to convert a [ChartGesture.Pan]'s pixel delta into a viewport pan;
 * [ChartGesture.Zoom] and [ChartGesture.AllTime] don't use it.
 */
fun ChartViewport.applying(gesture: ChartGesture, contentWidthPx: Float): ChartViewport =
    when (gesture) {
      is ChartGesture.Pan -> panByPixels(gesture.dxPixels, contentWidthPx)
      is ChartGesture.Zoom -> zoomBy(gesture.factor, gesture.anchorFraction)
      // AllTime carries no data, so it matches on the object itself rather than by type; the
      // branches cover every subtype, so adding one to the sealed interface makes this when fail
      // to compile.
      ChartGesture.AllTime -> jumpToAllTime()
    }
