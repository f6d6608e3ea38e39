package valtaren.zungjunggame.engine

/**
 * Returns the bid rank for [kind]: 3 = hu, 2 = pung/kong, 1 = chow, 0 otherwise.
 */
internal fun reactionBidRank(kind: ChoiceKind): Int = when (kind) {
    ChoiceKind.Hu -> 3
    ChoiceKind.Pung, ChoiceKind.Kong -> 2
    ChoiceKind.Chow -> 1
    else -> 0
}

/**
 * Resolves simultaneous reaction submissions to a single winning action.
 *
 * Scans the seats following [sourceSeat] in rotating order so ties are broken
 * deterministically. Highest bid wins; ties broken by proximity to the source.
 */
internal fun resolveReactions(
    sourceSeat: Int,
    submittedChoices: Array<Choice>,
): ReactionResolution {
    var bestSeat = -1
    // Starting at rank 0 means a pass or any unranked kind can never win; bestSeat stays -1 if
    // nobody bids.
    var bestRank = 0
    var bestChoice = Choice.pass()
    // Only the three other seats are visited, nearest after the source first, so with strict > an
    // equal rank later in the loop never displaces an earlier seat.
    for (offset in 1..3) {
        val seat = (sourceSeat + offset) % 4
        // A shorter array leaves the higher seats out of the contest rather than throwing.
        if (seat >= submittedChoices.size) continue
        val choice = submittedChoices[seat]
        val rank = reactionBidRank(choice.kind)
        if (rank > bestRank) {
            bestRank = rank
            bestSeat = seat
            bestChoice = choice
        }
    }
    // bestSeat < 0 already implies no ranked bid; the kind check is a second guard on the same
    // outcome.
    return if (bestSeat < 0 || bestChoice.kind == ChoiceKind.Pass)
        ReactionResolution.AllPass
    else
        ReactionResolution.Winning(bestSeat, bestChoice)
}

/**
 * Resolves simultaneous reaction submissions (Map-based overload).
 *
 * Missing seats default to [Choice.pass].
 */
internal fun resolveReactions(
    sourceSeat: Int,
    submittedChoices: Map<Int, Choice>,
): ReactionResolution {
    var bestSeat = -1
    var bestRank = 0
    var bestChoice = Choice.pass()
    for (offset in 1..3) {
        val seat = (sourceSeat + offset) % 4
        // Absent entries count as a pass, so an empty map resolves to AllPass.
        val choice = submittedChoices[seat] ?: Choice.pass()
        val rank = reactionBidRank(choice.kind)
        if (rank > bestRank) {
            bestRank = rank
            bestSeat = seat
            bestChoice = choice
        }
    }
    return if (bestSeat < 0 || bestChoice.kind == ChoiceKind.Pass)
        ReactionResolution.AllPass
    else
        ReactionResolution.Winning(bestSeat, bestChoice)
}

/**
 * Convenience top-level function for enumerating reactions at [seat].
 *
 * Delegates to [GameState.enumerateReactions].
 */
fun enumerateReactions(
    state: GameState,
    reactionContext: ReactionContext,
    seat: Int,
    out: ChoiceList = ChoiceList(),
): ChoiceList = state.enumerateReactions(reactionContext, seat, out)
