package valtaren.zungjunggame.features.board

import valtaren.zungjunggame.engine.ChoiceKind

/** Anchor ids the board's chrome publishes. */
object BoardAnchors {

    fun target(targetId: String): String = "board.target.$targetId"

    /**
     * Example: kind PONG with payload 5 gives "board.claim.PONG.5".
     */
    fun claim(kind: ChoiceKind, payload: Int): String = "board.claim.${kind.name}.$payload"

    /** Claim anchor of [kind] with the "*" wildcard in place of the payload. */
    fun claimAny(kind: ChoiceKind): String = "board.claim.${kind.name}.$ANY"

    private const val ANY = "*"

    const val HAND_PROMPT: String = "board.hand.prompt"

    const val HAND_HOVER: String = "board.hand.hover"

    /**
     * These prefixes equal the start of the strings built by target and claim above.
     */
    private const val TARGET = "board.target."
    private const val CLAIM = "board.claim."
}
