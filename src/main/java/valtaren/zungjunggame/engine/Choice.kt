package valtaren.zungjunggame.engine

/** A tagged-union legal choice the engine offers a player at a decision point. */
data class Choice(val kind: ChoiceKind = ChoiceKind.Pass, val payload: Int = 0) {

    /** Tile id for Discard/Pung/Kong/PromoteKong/ConcealedKong/Keep choices. */
    fun tile(): Int {
        // The payload is shared by every kind, so this check stops a Hu score or chow start from
        // being read as a tile id.
        check(
            kind == ChoiceKind.Discard ||
                kind == ChoiceKind.Pung ||
                kind == ChoiceKind.Kong ||
                kind == ChoiceKind.PromoteKong ||
                kind == ChoiceKind.ConcealedKong ||
                kind == ChoiceKind.Keep,
        ) { "tile() only valid for discard/pung/kong/keep choices, got $kind" }
        return payload
    }

    /** Score for a [ChoiceKind.Hu] choice. */
    fun huScore(): Int {
        check(kind == ChoiceKind.Hu) { "huScore() only valid for Hu, got $kind" }
        return payload
    }

    /** First tile of the chow triple for a [ChoiceKind.Chow] choice. */
    fun chowFirstTile(): Int {
        check(kind == ChoiceKind.Chow) { "chowFirstTile() only valid for Chow, got $kind" }
        return payload
    }

    companion object {
        /**
         * Pass skips make and keeps the default payload 0, which no accessor exposes.
         */
        fun pass(): Choice = Choice()

        fun discard(tile: Int): Choice = make(ChoiceKind.Discard, tile)

        /**
         * The score goes through the same 0..65535 check, so a larger score throws
         * IllegalArgumentException.
         */
        fun hu(score: Int): Choice = make(ChoiceKind.Hu, score)

        fun chow(firstTile: Int): Choice = make(ChoiceKind.Chow, firstTile)

        fun pung(tile: Int): Choice = make(ChoiceKind.Pung, tile)

        fun kong(tile: Int): Choice = make(ChoiceKind.Kong, tile)

        fun promoteKong(tile: Int): Choice = make(ChoiceKind.PromoteKong, tile)

        fun concealedKong(tile: Int): Choice = make(ChoiceKind.ConcealedKong, tile)

        fun keep(tile: Int): Choice = make(ChoiceKind.Keep, tile)

        /**
         * Every factory except pass goes through here, so no Choice they build carries a negative
         * or 16-bit-overflowing payload.
         */
        private fun make(kind: ChoiceKind, payload: Int): Choice {
            // Payload must fit in an unsigned 16-bit value.
            require(payload in 0 until 65536) { "payload out of range: $payload" }
            return Choice(kind, payload)
        }
    }
}
