/*
 * The six choices a player can be offered when a hand ends.
 */
package valtaren.zungjunggame.render.handend

enum class HandEndAction { ScoreTable, NextHand, NewGame, PlayAgain, ReturnHome, ChallengeHands }
