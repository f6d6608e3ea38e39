package valtaren.zungjunggame.render.table

/** Which piece(s) of play a tutorial highlight may outline. */
enum class HighlightWhere {
    /** Anything on the local human's side of the table except River tiles. */
    You,

    /** Closed-hand body only. */
    YouHand,

    /** Meld tiles on the human side only. */
    YouMelds,

    /** Local pending-discard tile; any type allowed when [HighlightGroup.types] is empty. */
    PendingDiscard,

    /** River discards on every seat. */
    Rivers,

    /** Open tiles, or anything on the human side. */
    Open,

    /** Opponent closed hands only — never rivers, melds, or the human seat. */
    OpponentHand,
}
