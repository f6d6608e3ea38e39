/*
 * Builds a read-only snapshot of one hand's table as seen from one human seat, so a UI can draw it
 * and decide what to prompt. fromGameState reads a GameState once and derives the turn flags, the
 * winner and win-source seats, and a SeatView per seat, showing faces only for the human, the
 * winner and any revealed seats. The computed properties then read back only this snapshot, mainly
 * the human's SeatView and myChoices, to decide auto-actions such as taking a single claim,
 * declining, or discarding the drawn tile.
 */
package valtaren.zungjunggame.session.table

import valtaren.zungjunggame.engine.Choice
import valtaren.zungjunggame.engine.ChoiceKind
import valtaren.zungjunggame.engine.ChoiceList
import valtaren.zungjunggame.engine.DecisionType
import valtaren.zungjunggame.engine.GameState
import valtaren.zungjunggame.engine.Scoring

/**
 * UI 가 그릴 수 있는 한 판 테이블 스냅샷.
 *
 * 좌석은 실제 좌석 번호(0..3) 그대로 들고 있다.
 */
data class TableViewState(
    val mySeat: Int,
    val eastSeat: Int,
    val liveWallSize: Int,
    val currentPlayer: Int,
    val decisionType: DecisionType,
    val lastDiscarder: Int,
    val lastDiscarded: Int,
    val isPendingDiscard: Boolean,
    val isKongRobWindow: Boolean,
    val handScore: Int,
    val winnerSeat: Int,
    val winSource: Int,
    val isTerminal: Boolean,
    val scoreDeltas: IntArray?,
    val seats: List<SeatView>,
    val myChoices: ChoiceList,
    val isHumanDiscardTurn: Boolean,
    val isHumanClaimTurn: Boolean,
    val isHumanActOnHandPanel: Boolean,
    val isWaitingForOthers: Boolean = false,
) {
    /**
     * 사람의 버리기 턴에서 드로우 직후(또는 동가의 첫 14장) 손패가 무패형 손패인지.
     */
    val isHumanDrawnPatternlessHand: Boolean
        get() {
            if (!isHumanDiscardTurn) return false
            // A mySeat outside the seats list makes this false rather than throwing.
            val v = seats.getOrNull(mySeat) ?: return false
            // A drawn turn is either a visible drawn tile, or East's opening turn: 14 concealed
            // tiles and an empty river.
            val isDrawnTurn =
                (v.hasDrawnTile && v.drawnTile >= 0) ||
                    (v.seat == eastSeat && v.concealedCount == 14 && v.river.isEmpty())
            if (!isDrawnTurn) return false
            // If the seat view cannot be turned back into a player state, the hand is treated as
            // not patternless.
            val ps = v.toPlayerState() ?: return false
            return Scoring.isPatternlessHand(ps, mySeat, eastSeat)
        }

    /**
     * 사람 턴에 Pass/Keep/Discard 가 아닌 선택지가 정확히 하나면 그 선택지, 아니면 null.
     */
    val unambiguousClaim: Choice?
        get() {
            // Any choice other than Pass, Keep or Discard counts as a claim, including Hu. For
            // example, [Pass, Pung] yields Pung, while [Pass, Pung, Chow] yields null.
            if (!isHumanInteractiveTurn) return null
            var found: Choice? = null
            for (c in myChoices) {
                when (c.kind) {
                    ChoiceKind.Pass, ChoiceKind.Keep, ChoiceKind.Discard -> continue
                    else -> {
                        if (found != null) return null
                        found = c
                    }
                }
            }
            return found
        }

    /**
     * 사람 턴의 마지막 Pass/Keep 선택지. Hu 가 있으면 자동으로 넘기지 않도록 null.
     */
    val nonHuDecline: Choice?
        get() {
            if (!isHumanInteractiveTurn) return null
            var decline: Choice? = null
            for (c in myChoices) {
                when (c.kind) {
                    // A Hu anywhere in the list cancels the result, even if a Pass was already
                    // seen. Otherwise the last Pass or Keep found is kept.
                    ChoiceKind.Hu -> return null
                    ChoiceKind.Pass, ChoiceKind.Keep -> decline = c
                    else -> continue
                }
            }
            return decline
        }

    /** 사람이 직접 결정하는 턴인지. */
    val isHumanInteractiveTurn: Boolean
        get() = isHumanDiscardTurn || isHumanClaimTurn || isHumanActOnHandPanel

    /**
     * 사람이 드로우한 패를 그냥 버릴 수 있는지: Hu 가 없고 Discard 선택지가 있어야 한다.
     */
    val canDiscardDrawnTile: Boolean
        get() {
            if (!isHumanDiscardTurn) return false
            val v = seats.getOrNull(mySeat) ?: return false
            if (!v.hasDrawnTile || v.drawnTile < 0) return false
            // 동가의 첫 턴(아직 버림패 없음)은 제외.
            if (mySeat == eastSeat && v.river.isEmpty()) return false
            var hasDiscard = false
            // Hu forces false even if a Discard appeared earlier in the list.
            for (c in myChoices) when (c.kind) {
                ChoiceKind.Discard -> hasDiscard = true
                ChoiceKind.Hu -> return false
                else -> Unit
            }
            return hasDiscard
        }

    /** 강조할 좌석: 승자, 반응 턴이면 버린 사람, 아니면 현재 플레이어. */
    val activeSeat: Int
        get() = when {
            // The range checks let the -1 "none" values fall through, and a winner outranks the
            // discarder.
            winnerSeat in 0..3 -> winnerSeat
            decisionType == DecisionType.ReactToDiscard && lastDiscarder in 0..3 -> lastDiscarder
            else -> currentPlayer
        }

    companion object {
        /**
         * [state] 로부터 [humanSeat] 시점의 [TableViewState] 구성.
         * 사람, 승자, [revealedSeats] 좌석의 손패 앞면을 공개한다.
         * [choices] 가 null 이면 사람 차례일 때 [GameState.enumerateChoices] 로 구한다.
         */
        fun fromGameState(
            state: GameState,
            humanSeat: Int,
            revealedSeats: Set<Int> = emptySet(),
            choices: ChoiceList? = null,
        ): TableViewState {
            // Explicitly passed choices are used as given, even off the human's turn. Otherwise
            // the list is only enumerated on the human's live turn and is empty in every other
            // case.
            val myChoices = choices ?: if (state.currentPlayer == humanSeat && !state.isTerminal) {
                state.enumerateChoices()
            } else ChoiceList()
            val isDiscardTurn = !state.isTerminal &&
                state.decisionType == DecisionType.ActOnHand &&
                state.currentPlayer == humanSeat
            // A reaction whose only option is a trivial pass does not count as a claim turn, so
            // the human is not prompted for it.
            val isClaimTurn = !state.isTerminal &&
                state.decisionType == DecisionType.ReactToDiscard &&
                state.currentPlayer == humanSeat &&
                !state.isTrivialPassOnlyReaction(myChoices)

            // The hand-action panel is needed only on the human's discard turn when Hu, a kong or
            // Keep is offered.
            val isActOnHandPanel = isDiscardTurn && myChoices.hasActOnHandSpecials()
            // Tile indices run 0..33, one for each of the 34 tile kinds.
            val pendingDiscard = state.decisionType == DecisionType.ReactToDiscard &&
                state.lastDiscarder in 0..3 && state.lastDiscarded in 0..33

            // 점수가 있을 때만 승자와 방총 좌석을 정한다.
            val winnerSeat = if (state.handScore > 0) {
                // With a positive score but no recorded winner, the current player is taken as
                // winner. For example, handScore 8, winnerSeat -1 and currentPlayer 2 give winner
                // 2.
                if (state.winnerSeat >= 0) state.winnerSeat else state.currentPlayer
            } else -1
            // If no source is recorded, a win during a discard reaction is credited to the last
            // discarder; otherwise winSource is -1.
            val winSource = if (state.handScore > 0) {
                if (state.winSource >= 0) state.winSource
                else if (state.decisionType == DecisionType.ReactToDiscard) state.lastDiscarder
                else -1
            } else -1

            val seats = (0..3).map { seat ->
                val p = state.players[seat]
                // Because winnerSeat is -1 when there is no score, only the human and revealed
                // seats show faces then.
                val showFaces = seat == humanSeat || seat == winnerSeat || seat in revealedSeats
                // 드로우한 패는 손패 목록에서 하나 빼고 따로 표시한다.
                val drawnInHand = drawnTileForDisplay(state, seat)
                val hasDrawnInHand = drawnInHand >= 0
                // concealedCount includes the drawn tile, but the tiles list does not. For
                // example, 14 concealed tiles with drawn tile 5 give a count of 14 and a 13-tile
                // list.
                val total = (0 until 34).sumOf { p.concealed[it] }
                val handVm: Pair<Int, List<Int>?> = if (showFaces) {
                    val tiles = buildList(total) {
                        for (t in 0 until 34) repeat(p.concealed[t]) { add(t) }
                    }.toMutableList()
                    if (hasDrawnInHand) {
                        // Only one copy of the drawn kind is removed; if none is found, the list
                        // stays whole.
                        val idx = tiles.lastIndexOf(drawnInHand)
                        if (idx >= 0) tiles.removeAt(idx)
                    }
                    total to tiles
                } else {
                    total to null
                }
                val (concealedCount, concealedTiles) = handVm
                // For hidden seats, drawnTile is -1 but hasDrawnTile keeps the real flag, so a
                // drawn tile can still be shown face-down.
                SeatView(
                    seat = seat,
                    concealedCount = concealedCount,
                    concealedTiles = concealedTiles,
                    drawnTile = if (showFaces) drawnInHand else -1,
                    hasDrawnTile = hasDrawnInHand,
                    melds = expandMelds(p, seat),
                    river = buildRiverForDisplay(state, seat),
                    seatWindTile = state.seatWindTile(seat),
                )
            }
            // Score deltas are computed only once the hand is terminal and are null before that.
            return TableViewState(
                mySeat = humanSeat,
                eastSeat = state.eastSeat,
                liveWallSize = state.liveWallSize,
                currentPlayer = state.currentPlayer,
                decisionType = state.decisionType,
                lastDiscarder = state.lastDiscarder,
                lastDiscarded = state.lastDiscarded,
                isPendingDiscard = pendingDiscard,
                isKongRobWindow = state.kongRobWindow,
                handScore = state.handScore,
                winnerSeat = winnerSeat,
                winSource = winSource,
                isTerminal = state.isTerminal,
                scoreDeltas = if (state.isTerminal) state.computeScoreDeltas() else null,
                seats = seats,
                myChoices = myChoices,
                isHumanDiscardTurn = isDiscardTurn,
                isHumanClaimTurn = isClaimTurn,
                isHumanActOnHandPanel = isActOnHandPanel,
            )
        }

        /** 버리기 외의 손패 액션(Hu, 깡, Keep)이 있는지. */
        private fun ChoiceList.hasActOnHandSpecials(): Boolean {
            // Walks the list by index and returns on the first special kind; an empty list returns
            // false.
            var i = 0
            while (i < size) {
                when (this[i].kind) {
                    ChoiceKind.Hu,
                    ChoiceKind.ConcealedKong, ChoiceKind.PromoteKong,
                    ChoiceKind.Keep,
                    -> return true
                    else -> Unit
                }
                i++
            }
            return false
        }
    }
}
