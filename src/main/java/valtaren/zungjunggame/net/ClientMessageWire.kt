/*
 * Closed set of messages a client can send; because the class is sealed, a when over it can cover
 * every subtype without an else branch.
 */
package valtaren.zungjunggame.net

sealed class ClientMessageWire {
    /**
     * Ties the choice to table, hand, decision and request ids; slotIndex and isDrawn are optional
     * and default to null.
     */
    data class SubmitChoice(
        val tableId: String,
        val handId: Int,
        val decisionId: Long,
        val requestId: String,
        val choice: ChoiceWire,
        val slotIndex: Int? = null,
        val isDrawn: Boolean? = null,
    ) : ClientMessageWire()

    data class ReadyForNextHand(val tableId: String) : ClientMessageWire()
    data class SetAway(val away: Boolean) : ClientMessageWire()
    object Ping : ClientMessageWire()

    data class LeaveGame(val tableId: String) : ClientMessageWire()
}
