/*
 * Port for the score table: openScoreTable shows it, and showNewGameSetup hides it.
 */
package valtaren.zungjunggame.session.hosts

interface FreePlayScoreTablePort {
    fun show()

    fun hide()
}
