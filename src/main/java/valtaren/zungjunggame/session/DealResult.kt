/*
 * Outcomes of a deal request: dealt, cap reached, needs setup, or inactive.
 */
package valtaren.zungjunggame.session

sealed class DealResult {
    data class Dealt(val restored: Boolean) : DealResult()
    data object GameCapReached : DealResult()
    data object NeedsNewGameSetup : DealResult()
    data object Inactive : DealResult()
}
