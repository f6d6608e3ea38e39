/*
 * Scores a winning hand as a list of pattern components and a total. It checks special whole-hand
 * shapes first, then the best regular decomposition. For a full game position, it works on a copy
 * of the winner's hand, adding the claimed discard when requested. It then adds bonuses that
 * depend on the situation, and falls back to a chicken-hand result only when nothing else scores
 * and the state allows it.
 */
package valtaren.zungjunggame.engine

object Scoring {
    fun computeHandScoreDetails(ps: PlayerState, playerIndex: Int, eastSeat: Int = 0, allowChickenHands: Boolean = true): HandScoreDetails {
        // The order matters. Thirteen terminals is tested first. Nine gates is tested only for a
        // concealed hand in one suit. Seven pairs is tested only for a concealed hand. Everything
        // else goes to the regular search, which uses the winner's seat-wind tile.
        if (HuCheck.isThirteenTerminalsHand(ps.concealed)) return ScoringDetail.computeThirteenTerminalsDetails()
        val facts = ScoringDetail.analyzeHand(ps)
        if (facts.isConcealed && facts.pureOneSuit &&
                HuCheck.isNineGatesSuit(ps.concealed, facts.singleSuit)) {
            return ScoringDetail.computeNineGatesDetails()
        }
        if (facts.isConcealed && HuCheck.isSevenPairsHand(ps.concealed)) return ScoringDetail.computeSevenPairsDetails(facts)
        return ScoringDetail.computeBestRegularHandDetails(ps, facts, SeatWinds.tileForPlayer(playerIndex, eastSeat), allowChickenHands)
    }

    /**
     * A hand counts as patternless only if it scores nothing with chicken hands disabled and its
     * chicken-enabled scoring contains the chicken-hand component.
     */
    fun isPatternlessHand(ps: PlayerState, playerIndex: Int, eastSeat: Int = 0): Boolean {
        val patterned = computeHandScoreDetails(ps, playerIndex, eastSeat, allowChickenHands = false)
        if (patterned.totalScore > 0) return false
        return computeHandScoreDetails(ps, playerIndex, eastSeat, allowChickenHands = true).components.any { it.id == "scoring-chicken-hand" }
    }

    /** Build scoring details for a settled winning position. */
    fun computeHandScoreDetails(
        state: GameState,
        winner: Int,
        includeClaimedDiscard: Boolean,
    ): HandScoreDetails {
        // A winner seat outside 0..3 gives empty details rather than an index error.
        if (winner !in 0..3) return HandScoreDetails()

        val scoredHand = state.players[winner].copy()
        if (includeClaimedDiscard) {
            // Adding the claimed discard needs a valid tile index, so an invalid lastDiscarded
            // means there is nothing to score.
            if (state.lastDiscarded !in 0 until 34) return HandScoreDetails()
            scoredHand.concealed[state.lastDiscarded]++
        }

        val patterned = computeHandScoreDetails(
            ps = scoredHand,
            playerIndex = winner,
            eastSeat = state.eastSeat,
            allowChickenHands = false,
        )
        // The chicken-hand scoring is computed only when the patterned score is zero or less;
        // otherwise it stays null.
        val chickenDetails =
            if (patterned.totalScore > 320 || patterned.totalScore > 0) null
            else computeHandScoreDetails(
                ps = scoredHand,
                playerIndex = winner,
                eastSeat = state.eastSeat,
                allowChickenHands = true,
            )
        if (patterned.totalScore <= 0 && (chickenDetails?.totalScore ?: 0) <= 0) return HandScoreDetails()
        // Totals above 320 are returned as they stand, without contextual bonus patterns.
        if (patterned.totalScore > 320) return patterned

        // With no patterned score, building starts from an empty state, so only contextual bonuses
        // can produce a positive total.
        val score = if (patterned.totalScore > 0) ScoringDetail.buildScoreFromDetails(patterned) else ScoringDetail.ScoreBuildState()
        ScoringDetail.applyContextualBonusPatterns(state, winner, includeClaimedDiscard, score)
        val contextual = score.build()
        if (contextual.totalScore > 0) return contextual
        // The chicken fallback needs the game-level allowChickenHands flag, even though the
        // chicken details above were computed with the flag forced on.
        return if (state.allowChickenHands &&
            chickenDetails != null &&
            chickenDetails.totalScore > 0
        ) {
            chickenDetails
        } else {
            HandScoreDetails()
        }
    }

    /**
     * Rebuilds the details of a finished hand from the state alone, and gives empty details when
     * handScore is not positive.
     */
    fun computeHandScoreDetails(state: GameState): HandScoreDetails {
        if (state.handScore <= 0) return HandScoreDetails()

        // If winnerSeat is not a valid seat, the current player is taken as the winner.
        val winner = when (state.winnerSeat) {
            in 0..3 -> state.winnerSeat
            else -> state.currentPlayer
        }
        if (winner !in 0..3) return HandScoreDetails()

        // The discard is counted into the hand only while the decision is still a discard reaction
        // and lastDiscarded is a real tile.
        val includeClaimedDiscard =
            state.decisionType == DecisionType.ReactToDiscard &&
                state.lastDiscarded in 0 until 34
        return computeHandScoreDetails(state, winner, includeClaimedDiscard)
    }
}
