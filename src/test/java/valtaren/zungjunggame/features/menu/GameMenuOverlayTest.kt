package valtaren.zungjunggame.features.menu

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import valtaren.zungjunggame.features.menu.GameMenuOverlay.Action
import valtaren.zungjunggame.input.Intent
import valtaren.zungjunggame.ui.ComponentAction
import valtaren.zungjunggame.ui.Rect
import valtaren.zungjunggame.ui.stack.Route

class GameMenuOverlayTest {
    private val panel = Rect(100f, 100f, 300f, 440f)
    // Rows from the body top (420) down: Continue 370..420, Settings 310..360, Exit 250..300.
    private val body = Rect(120f, 120f, 260f, 300f)
    private val identity = Rect(120f, 480f, 260f, 50f)
    private val rows = listOf(Action.Continue, Action.Settings, Action.Exit)

    private fun GameMenuOverlay.tap(x: Float, y: Float): GameMenuVerdict {
        onPointerDown(x, y)
        return onPointerUp(x, y)
    }

    @Test
    fun rowTapSelectsItsActionAndOutsideIsDeclined() {
        val menu = GameMenuOverlay()
        // A row height of 50 and a gap of 10 give the row bands listed above.
        menu.seedLayoutForTest(panel, body, rows, 50f, 10f)

        // 335 falls inside Settings, 310..360.
        val settings = GameMenuActions.actionFor(menu.tap(200f, 335f))!!
        assertEquals(Intent.PushRoute(Route.Modal("settings")), GameMenuActions.toIntent(Route.Screen("root_menu"), settings))
        // 260 falls inside Exit, 250..300. selectedId is the action's name.
        assertEquals("Exit", menu.tap(200f, 260f).selectedId)
        // The gap between two rows selects nothing.
        assertNull(menu.tap(200f, 365f).selectedId)
        // Outside the card the press is declined, so the route's outside rule (Back) applies.
        assertFalse(menu.onPointerDown(50f, 50f))
        assertNull(menu.onPointerUp(50f, 50f).selectedId)
    }

    @Test
    fun identityRowOpensTheDropdownWhoseItemChangesTheName() {
        val menu = GameMenuOverlay()
        menu.seedLayoutForTest(panel, body, rows, 50f, 10f, identity = identity)
        // The identity row spans 480..530. A tap there only opens the dropdown.
        assertEquals(GameMenuVerdict(accountDropdownOpen = true), menu.tap(200f, 500f))

        // Open: the item floats over the first row and wins the press.
        val dropdown = Rect(120f, 430f, 260f, 50f)
        menu.seedLayoutForTest(panel, body, rows, 50f, 10f, identity = identity, dropdown = dropdown)
        // While the dropdown is open, a tap on the identity row closes it.
        assertEquals(GameMenuVerdict(accountDropdownOpen = false), menu.tap(200f, 500f))
        // 450 is inside the dropdown item at 430..480.
        val item = menu.tap(200f, 450f)
        // Choosing the item also closes the dropdown.
        assertEquals(false, item.accountDropdownOpen)
        assertEquals(ComponentAction(GameMenuActions.DROPDOWN_CHANGE_NAME), GameMenuActions.actionFor(item))
        // A row tap while open selects the row and closes the dropdown.
        assertEquals(GameMenuVerdict(selectedId = "Settings", accountDropdownOpen = false), menu.tap(200f, 335f))
    }
}
