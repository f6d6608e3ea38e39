package valtaren.zungjunggame.desktop

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import valtaren.zungjunggame.desktop.DesktopRun.onGl
import valtaren.zungjunggame.engine.Choice
import valtaren.zungjunggame.input.Intent

/** Intents through the app's dispatcher start a local game against bots, and the human discards. */
class LocalGameDispatchTest {
    @Test
    fun playAgainstBotsThenNewGameDealsAndTakesADiscard() {
        // The two start values differ, so the final equality fails if neither gets set.
        var discarded = -1
        var lastDiscard = -2
        val failures = DesktopRun.start {
            onGl { DesktopRun.dispatcher().handle(Intent.PlayAgainstBots) }
            // New game opens the setup card; pressed again, it starts the game set up there.
            onGl { DesktopRun.dispatcher().handle(Intent.NewGame) }
            assertTrue(DesktopRun.waitFor(5) { "modal:new_game_setup" in DesktopRun.stackKeys() })
            onGl { DesktopRun.dispatcher().handle(Intent.NewGame) }
            // The table view is what the board's discard gate reads.
            // A claim offered before the human's turn is passed.
            assertTrue(DesktopRun.waitFor(60) {
                val view = DesktopRun.sessions().playHost.tableView
                // Passing inside the polled condition keeps the hand moving. Otherwise the claim
                // waits on the human and the discard turn never arrives.
                if (view?.isHumanClaimTurn == true) DesktopRun.dispatcher().handle(Intent.ApplyChoice(Choice.pass()))
                view?.isHumanDiscardTurn == true
            })
            val human = onGl { DesktopRun.sessions().liveHand.humanSeat }
            onGl {
                val mine = DesktopRun.sessions().playHost.tableView!!.let { it.seats[it.mySeat] }
                // Discards the drawn tile when there is one, otherwise the first concealed tile,
                // and isDrawn matches that choice.
                discarded = if (mine.hasDrawnTile) mine.drawnTile else mine.concealedTiles!!.first()
                DesktopRun.dispatcher().handle(Intent.Discard(discarded, isDrawn = mine.hasDrawnTile))
            }
            // The discard is read as the engine took it: a bot may claim it before it reaches the river.
            DesktopRun.waitFor(5) {
                val state = DesktopRun.sessions().liveHand.state!!
                (state.lastDiscarder == human).also { if (it) lastDiscard = state.lastDiscarded }
            }
        }
        assertTrue(failures.toString(), failures.isEmpty())
        assertEquals(discarded, lastDiscard)
    }
}
