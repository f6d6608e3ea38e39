/*
 * Feeds key presses to AliasCardOverlay after edit() loads a starting text, then checks aliasText.
 * Typing stops at AliasPolicy.MAX_GRAPHEMES characters. A stored alias already past that limit
 * refuses new characters but still accepts a backspace.
 */
package valtaren.zungjunggame.features.auth

import com.badlogic.gdx.Input
import org.junit.Assert.assertEquals
import org.junit.Test
import valtaren.zungjunggame.net.AliasPolicy

class AliasCardOverlayTest {

    @Test
    fun refusesEditsAliasPolicyRefuses() {
        val card = AliasCardOverlay()
        card.edit("")
        // The last three keys go past the limit, and all three are refused.
        repeat(AliasPolicy.MAX_GRAPHEMES + 3) { card.keyTyped('a') }
        assertEquals("a".repeat(AliasPolicy.MAX_GRAPHEMES), card.aliasText)

        // A stored name already over the limit is shown as is; it may only shrink.
        val stored = "b".repeat(AliasPolicy.MAX_GRAPHEMES + 4)
        card.edit(stored)
        card.keyDown(Input.Keys.END)
        card.keyTyped('c')
        assertEquals(stored, card.aliasText)
        card.keyDown(Input.Keys.BACKSPACE)
        assertEquals(stored.dropLast(1), card.aliasText)
    }
}
