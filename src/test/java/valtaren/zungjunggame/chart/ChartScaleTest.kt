package valtaren.zungjunggame.chart

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ChartScaleTest {
    @Test
    fun viewportMapsTimeToPixelsAndZoomKeepsTheAnchorInsideAllTime() {
        // All time is 0..1000; a requested window past the right edge is pulled back inside.
        val v = ChartViewport.of(0.0, 1000.0, 900.0, 1100.0, minSpanMs = 50.0)
        // The 200 ms window 900..1100 keeps its span and shifts left by 100, so it ends at 1000.
        assertEquals(800.0, v.fromEpochMs, 1e-9)
        assertEquals(1000.0, v.toEpochMs, 1e-9)
        // 900 is halfway through 800..1000, so with 10 as the left edge and 100 as the width it
        // lands at 10 + 0.5 * 100 = 60.
        assertEquals(60f, v.plotX(900.0, 10f, 100f), 1e-4f)
        assertEquals(900.0, v.epochAtPlotX(60f, 10f, 100f), 1e-6)

        // Zooming in around the middle keeps the instant under the anchor in place.
        val zoomed = ChartViewport.of(0.0, 1000.0, 200.0, 600.0).zoomBy(0.5, 0.5)
        // The anchor at 0.5 of 200..600 is 400. Halving the 400 ms span gives 300..500, still
        // centred on 400.
        assertEquals(400.0, zoomed.epochAt(0.5), 1e-9)
        assertEquals(200.0, zoomed.spanMs, 1e-9)
        // The span never drops below the minimum nor grows past all time.
        assertEquals(50.0, v.zoomBy(0.01, 0.5).spanMs, 1e-9)
        assertEquals(1000.0, v.zoomBy(100.0, 0.5).spanMs, 1e-9)
    }

    @Test
    fun yAxisSnapsFirstThenEasesTowardAPaddedTarget() {
        val axis = ChartYAxis()
        axis.setTarget(100.0, 200.0)
        // The first target is taken at once, with no easing.
        assertFalse(axis.isEasing)
        assertTrue(axis.low < 100.0 && axis.high > 200.0)

        axis.setTarget(300.0, 400.0)
        assertTrue(axis.isEasing)
        // A single 16 ms frame moves low toward the new target without reaching it.
        assertTrue(axis.advance(0.016f))
        assertTrue(axis.low > axis.targetLow - 300.0 && axis.low < axis.targetLow)
        // A flat range still gets a visible band around its value.
        axis.setTarget(5.0, 5.0, snap = true)
        assertTrue(axis.low < 5.0 && axis.high > 5.0)
    }
}
