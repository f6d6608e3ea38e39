package valtaren.zungjunggame.features.tutorial

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CoachCopyFoldTest {
    /**
     * Places the fold with fixed arguments and returns its offset: 0 while revealed, 200 once
     * folded.
     */
    private fun placed(fold: CoachCopyFold, eased: Float = fold.reveal): Float =
        fold.place(true, 800f, 600f, 400f, 100f, 1f, eased)

    @Test
    fun tapFoldsTheBandButADragOnlySlidesTheTab() {
        val fold = CoachCopyFold()
        assertEquals(0f, placed(fold), 0f)
        val x = fold.left + fold.w / 2f
        val y = fold.bottom + fold.h / 2f
        // An up without a preceding down does nothing.
        assertNull(fold.onUp(x, y))

        // A drag past the slop slides the tab along the edge and never toggles the fold.
        val left0 = fold.left
        assertTrue(fold.onDown(x, y))
        // A 3 px move stays under the slop, so the tab does not move.
        fold.onDrag(x + 3f)
        assertEquals(left0, fold.left, 0f)
        fold.onDrag(x + 40f)
        assertEquals(left0 + 40f, fold.left, 0.01f)
        // A drag's release reports false rather than null: the press was taken but did not toggle.
        assertEquals(false, fold.onUp(x + 40f, y))
        assertTrue(fold.shown)

        // A tap (jitter under the slop) folds; the band then eases up off the top of the screen.
        placed(fold)
        val tx = fold.left + fold.w / 2f
        assertTrue(fold.onDown(tx, y))
        fold.onDrag(tx + 3f)
        assertEquals(true, fold.onUp(tx + 3f, y))
        assertFalse(fold.shown)
        assertTrue(fold.animating(true))
        // One full second of easing finishes the fold.
        fold.advance(1f, true)
        assertFalse(fold.animating(true))
        assertEquals(200f, placed(fold), 0f)
        // The folded band's top sits at 600, one of the values passed to place.
        assertEquals(600f, fold.bottom + fold.h, 0f)
        // Folding keeps the slid position.
        assertEquals(left0 + 40f, fold.left, 0.01f)
    }
}
