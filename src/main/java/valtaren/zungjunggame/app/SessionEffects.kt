/*
 * Declares the session actions the shell can call, covering entry from the root, setup, play
 * turns, hand and game transitions, the score table and confirmation prompts; the interface itself
 * holds no state.
 */
package valtaren.zungjunggame.app

import valtaren.zungjunggame.engine.Choice
import valtaren.zungjunggame.features.confirm.ConfirmPrompt

/**
 * The session verbs the shell invokes.
 */
interface SessionEffects {
    fun enterFromRoot()
    fun startFromSetup()
    fun cancelSetup()
    fun requestNewGame()
    fun requestNextHand()
    fun exitToMainMenu()
    fun hint()
    fun aiAssist()
    fun discardDrawnTile()
    fun continueParked()
    fun applyChoice(choice: Choice)
    /**
     * A discard names the tile both by tileType and by visualId, with isDrawn flagging the tile
     * just drawn.
     */
    fun discard(tileType: Int, visualId: Int, isDrawn: Boolean)
    fun enterSetup()
    fun openScoreTable()
    fun dismissScoreTable()
    fun confirm(prompt: ConfirmPrompt)
    fun confirmYes()
    fun confirmNo()
}
