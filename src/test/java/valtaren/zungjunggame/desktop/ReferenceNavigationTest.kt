package valtaren.zungjunggame.desktop

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import valtaren.zungjunggame.desktop.DesktopRun.onGl
import valtaren.zungjunggame.input.Intent
import valtaren.zungjunggame.persist.ReferenceNavCodec
import valtaren.zungjunggame.ui.RouteUiState
import valtaren.zungjunggame.ui.stack.Route
import valtaren.zungjunggame.ui.stack.StackState

/** The open reference browser keeps the page a link, a section tab or Back stored, frame after frame. */
class ReferenceNavigationTest {
    @Test
    fun linksSectionBookmarkAndBackSurviveTheNextFrames() {
        val pages = mutableListOf<String?>()
        val failures = DesktopRun.start {
            // routeUiState is private on AppRuntime and is read by reflection, like the fields in
            // DesktopRun.
            val routeUi = DesktopRun.runtime().javaClass.getDeclaredField("routeUiState")
                .apply { isAccessible = true }.get(DesktopRun.runtime()) as RouteUiState
            listOf(
                Intent.OpenReference(), Intent.OpenReference("rules-play"), Intent.OpenReferenceSection("scoring"),
                Intent.OpenReferenceSection("rules"), Intent.ReferenceBack,
            ).forEach { intent ->
                onGl { DesktopRun.dispatcher().handle(intent) }
                // Three empty GL round trips let later frames run, so a page overwritten by a
                // frame would show up here.
                repeat(3) { onGl { } }
                // The stored state is looked up by key, so a Reference route built with an empty
                // stack finds it.
                pages += onGl { routeUi.read(Route.Reference(StackState.EMPTY).key, ReferenceNavCodec)?.pageId }
            }
        }
        assertTrue(failures.toString(), failures.isEmpty())
        // The section tab back to Rules restores its bookmark; Back returns to the Scoring page.
        assertEquals(listOf("rules-overview", "rules-play", "scoring-overview", "rules-play", "scoring-overview"), pages)
    }
}
