package valtaren.zungjunggame.engine

/** What kind of decision a game is currently parked on. */
enum class DecisionType {
    /** Someone else discarded a tile we could Hu / Chow / Pung / Kong. */
    ReactToDiscard,

    /** It is our seat's turn to act on our hand. */
    ActOnHand,
}
