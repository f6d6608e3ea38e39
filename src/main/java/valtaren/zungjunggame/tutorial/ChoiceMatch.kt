package valtaren.zungjunggame.tutorial

import valtaren.zungjunggame.engine.Choice
import valtaren.zungjunggame.engine.ChoiceKind

/**
 * A structural pattern for one expected action: the kind, and optionally one payload value. A null [payload]
 * matches ANY payload of that kind, so a lesson can demand "a pung" without pinning down which tile is called.
 */
data class ChoiceMatch(
    val kind: ChoiceKind,
    val payload: Int? = null,
) {
    /** True when [choice] has this [kind] and, if [payload] is non-null, the same payload. */
    fun matches(choice: Choice): Boolean =
        choice.kind == kind && (payload == null || choice.payload == payload)

    companion object {
        // Pass pins payload 0, so a pass choice carrying any other payload will not match.
        fun pass() = ChoiceMatch(ChoiceKind.Pass, payload = 0)
        fun discard(tile: Int) = ChoiceMatch(ChoiceKind.Discard, tile)
        fun pung(tile: Int? = null) = ChoiceMatch(ChoiceKind.Pung, tile)
        // For chow the payload is the first tile of the run; null accepts any chow.
        fun chow(firstTile: Int? = null) = ChoiceMatch(ChoiceKind.Chow, firstTile)
        fun kong(tile: Int? = null) = ChoiceMatch(ChoiceKind.Kong, tile)
        fun concealedKong(tile: Int? = null) = ChoiceMatch(ChoiceKind.ConcealedKong, tile)
        fun promoteKong(tile: Int? = null) = ChoiceMatch(ChoiceKind.PromoteKong, tile)
        // Hu leaves payload null and so matches any Hu choice regardless of payload.
        fun hu() = ChoiceMatch(ChoiceKind.Hu)

        /** A match on the [kind] alone, ignoring the payload entirely. */
        fun kind(kind: ChoiceKind) = ChoiceMatch(kind)
    }
}
