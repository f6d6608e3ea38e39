/*
 * Builds the end-of-hand score presentation for FreePlay and Tutorial sessions, draws the top
 * status badge, and runs the hint button flow. syncHandEndBreakdown shows or hides the breakdown
 * port based only on whether buildPresentation returns content. The hint flow starts in
 * highlightEngineHint. A first press shows the engine's ranked choices and, when McHints.enabled,
 * starts mcHintSearch. A later press plays the first recommended choice. tickMcHintUi takes the
 * elapsed seconds and copies search snapshots to the table about once per second while the search
 * runs, applies the final snapshot once, and tears everything down when the human's interactive
 * turn ends.
 */
package valtaren.zungjunggame.features.board

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch

import valtaren.zungjunggame.engine.Choice
import valtaren.zungjunggame.engine.ChoiceList
import valtaren.zungjunggame.engine.DecisionType
import valtaren.zungjunggame.engine.GameState
import valtaren.zungjunggame.engine.Scoring
import valtaren.zungjunggame.engines.PlayingEngine
import valtaren.zungjunggame.features.score.ScoreBreakdownContent
import valtaren.zungjunggame.features.score.SettlementSeatLine
import valtaren.zungjunggame.hints.UcbFlatMcHintSearch
import valtaren.zungjunggame.i18n.L10n
import valtaren.zungjunggame.net.PatternlessRule
import valtaren.zungjunggame.platform.McHints
import valtaren.zungjunggame.platform.SafeArea
import valtaren.zungjunggame.render.fonts.Fonts
import valtaren.zungjunggame.render.handend.HandEndAction
import valtaren.zungjunggame.render.hint.HintUi
import valtaren.zungjunggame.render.online.LatencyLabel
import valtaren.zungjunggame.render.seats.PlayerLabels
import valtaren.zungjunggame.render.table.PlayTableView
import valtaren.zungjunggame.session.GameSession
import valtaren.zungjunggame.session.LiveHand
import valtaren.zungjunggame.session.board.BoardController
import valtaren.zungjunggame.session.hosts.FreePlayBreakdownPort
import valtaren.zungjunggame.session.hosts.PlayHost
import valtaren.zungjunggame.session.snapshots.HandSnapshot
import valtaren.zungjunggame.session.snapshots.formatHandStatusLabel
import valtaren.zungjunggame.session.table.TableViewState
import valtaren.zungjunggame.ui.stack.SessionKind

/**
 * Session kind is read through a lambda on each call, so the presenter follows a change of kind
 * without being rebuilt; playHintChoice is the only path by which a hint actually plays a choice.
 */
internal class FreePlayPresenter(
    private val session: GameSession,
    private val table: PlayTableView,
    private val breakdown: FreePlayBreakdownPort,
    private val board: BoardController,
    private val engine: PlayingEngine,
    private val sessionKind: () -> SessionKind,
    private val playHintChoice: (Choice) -> Boolean,
) {
    /**
     * Seconds accumulated since the last snapshot copy; reset to 0 on search start, on stop and
     * after each refresh.
     */
    private var mcHintUiRefreshSec = 0f

    /** True from a search start until its final snapshot has been applied or the search is stopped. */
    private var mcHintFinalSnapshotPending = false

    /**
     * One search object is reused for the presenter's lifetime and restarted per hint request,
     * using the same engine that produces the classic ranking.
     */
    private val mcHintSearch = UcbFlatMcHintSearch(engine)

    /** 우측 상단 손 번호 줄 레이아웃 — 다음 줄 baseline 계산에 높이를 사용. */
    private val contextStatusGlyph = GlyphLayout()

    /** 좌측 상단 규칙 줄 레이아웃. */
    private val contextRuleGlyph = GlyphLayout()

    /**
     * FreePlay·Tutorial 종국 시 점수 내역·승리 헤드라인 표현 번들.
     * 해당 세션이 아니거나 손이 종국이 아니면 null.
     */
    fun buildPresentation(hand: HandSnapshot): ScoreBreakdownContent? {
        val kind = sessionKind()
        if (kind != SessionKind.FreePlay && kind != SessionKind.Tutorial) return null
        val s = hand.state
        // Only an active hand whose state is terminal gets a breakdown; returning null here is
        // also what makes syncHandEndBreakdown hide the panel.
        if (!hand.active || s == null || !s.isTerminal) return null

        val humanSeat = hand.humanSeat
        // A positive handScore is treated as a win; zero or a negative score is shown as a draw.
        val title =
            if (s.handScore > 0) {
                // 승자는 currentPlayer. 버림패 반응 단계면 마지막으로 버린 좌석을 함께 넘김.
                val winner = s.currentPlayer
                // The 0..3 range check keeps an out-of-range lastDiscarder from being passed on;
                // outside ReactToDiscard, null is passed instead.
                val lastDiscarder =
                    if (s.decisionType ==
                        DecisionType.ReactToDiscard &&
                        s.lastDiscarder in 0..3
                    ) {
                        s.lastDiscarder
                    } else {
                        null
                    }
                PlayerLabels.winHeadline(winner, lastDiscarder, humanSeat)
            } else {
                L10n.get("hand.draw")
            }

        val scoreDetails = Scoring.computeHandScoreDetails(s)
        // Tutorial settlement is built from this hand's own score deltas, and the action buttons
        // are hidden, so the primary label can stay empty.
        if (kind == SessionKind.Tutorial) {
            val deltas = s.computeScoreDeltas()
            return ScoreBreakdownContent(
                details = scoreDetails,
                headline = title,
                settlement = SettlementSeatLine.build(deltas, deltas, humanSeat),
                primaryAction = HandEndAction.NextHand,
                primaryLabel = "",
                showActions = false,
            )
        }
        // The button offers a new game when the game is complete or this was its last hand; for
        // example, both flags false gives NextHand with the hand.next label.
        val (handEndAction, continueLabel) = when {
            !session.isGameComplete && !session.isLastHandOfGame ->
                HandEndAction.NextHand to L10n.get("hand.next")
            else -> HandEndAction.NewGame to L10n.get("hand.new_game")
        }
        // FreePlay settlement uses the latest row of the session score table, or null when no row
        // has been recorded yet.
        return ScoreBreakdownContent(
            details = scoreDetails,
            headline = title,
            settlement = SettlementSeatLine.build(session.scores.rows().lastOrNull(), humanSeat),
            primaryAction = handEndAction,
            primaryLabel = continueLabel,
        )
    }

    /**
     * Because visibility is derived from buildPresentation, the panel obeys the same session-kind,
     * active and terminal checks as its content.
     */
    fun syncHandEndBreakdown(liveHand: LiveHand) {
        if (buildPresentation(HandSnapshot.from(liveHand)) != null) {
            breakdown.show()
        } else {
            breakdown.hide()
        }
    }

    /**
     * 화면 상단 배지: 좌측에 규칙 문구, 우측에 현재 손 번호.
     * Online 에서는 그 아래 줄에 지연 시간과 종료 카운트다운을 표시.
     */
    fun renderHandStatusBadge(
        batch: SpriteBatch,
        screenW: Float,
        screenH: Float,
        sessionKind: SessionKind,
        boardHosted: Boolean,
        playHost: PlayHost? = null,
        latencyMs: Int? = null,
    ) {
        // 보드 호스팅이 아니거나 Tutorial 이면 배지를 그리지 않음.
        if (!boardHosted || sessionKind == SessionKind.Tutorial) return
        Fonts.ensureCreated()
        // Android 에서는 HUD 를 축소.
        val isAndroid = Gdx.app?.type == Application.ApplicationType.Android
        // On Android the rule and hand-number texts are drawn at 0.65 of the face size; other
        // platforms use full size.
        val hudScale: Float = if (isAndroid) 0.65f else 1f
        val font = Fonts.label
        val pad = Fonts.px(16f)
        val safe = SafeArea.current()
        // Each pad is at least the base pad and grows by the safe-area inset; for example, pad 16
        // with safe.top 30 gives topPad 46.
        val topPad = maxOf(pad, safe.top + pad)
        val leftPad = maxOf(pad, safe.left + pad)
        val rightPad = maxOf(pad, safe.right + pad)
        // Baseline of the first badge row; it is lowered as each further row is stacked beneath
        // it.
        var topBaselineY = screenH - topPad

        // 호스트가 주입되면 그 값을, 없으면 로컬 세션 값을 사용.
        val allowChicken = playHost?.allowChickenHands ?: session.gameConfig.allowChickenHands
        val ruleText = PatternlessRule.standalone(allowChicken)
        val currentHand = if (playHost != null) playHost.currentHandNumber else session.currentHandNumber()
        val maxHands = playHost?.maxHands ?: session.gameConfig.maxHands
        val currentText = formatHandStatusLabel(sessionKind, currentHand, maxHands)
        // 한 번의 withFaceScale 블록으로 좌(ruleText) + 우(currentText) 를 처리.
        Fonts.withFaceScale(font, hudScale) {
            contextRuleGlyph.setText(font, ruleText)
            Fonts.drawText(batch, font, ruleText, leftPad, topBaselineY, font.color)
            contextStatusGlyph.setText(font, currentText)
            val currentGlyph = contextStatusGlyph
            // Right-aligns the text by using the layout width measured under the HUD scale, so its
            // right edge sits rightPad from the screen edge.
            val currentX = screenW - currentGlyph.width - rightPad
            Fonts.drawText(batch, font, currentText, currentX, topBaselineY, font.color)
        }
        // Lowers the baseline by the hand-number line's scaled height before any online rows are
        // drawn.
        topBaselineY -= contextStatusGlyph.height

        // Online 에서 지연 시간이 있으면 배지 아래 줄에 ping 라벨.
        if (sessionKind == SessionKind.Online && latencyMs != null) {
            val pingText = LatencyLabel.text(latencyMs)
            val pingFont = Fonts.small
            val pingHudScale: Float = if (isAndroid) 0.75f else 1f
            topBaselineY -= Fonts.px(4f) // 줄 간격.
            // 우측 정렬을 위해 pingFont 자체 폭으로 X 재계산.
            val newPingH = Fonts.withFaceScale(pingFont, pingHudScale) {
                val pingW = Fonts.textWidth(pingFont, pingText)
                // maxOf with pad keeps text wider than the available space from starting left of
                // the base pad.
                val pingX = maxOf(screenW - rightPad - pingW, pad)
                Fonts.drawText(batch, pingFont, pingText, pingX, topBaselineY, LatencyLabel.color(latencyMs))
                Fonts.textHeight(pingFont, pingText)
            }
            topBaselineY -= newPingH
        }

        // Online 에서 종료 단계와 남은 시간이 있으면 그 아래 줄에 카운트다운 라벨.
        val shutdownPhase = playHost?.shutdownPhase
        val shutdownRemainingMs = playHost?.shutdownRemainingMs
        if (sessionKind == SessionKind.Online && shutdownPhase != null && shutdownRemainingMs != null) {
            // Whole seconds, floored and clamped at zero; for example, 125400 ms gives 125 s,
            // shown as 2:05.
            val totalSec = (shutdownRemainingMs / 1000L).coerceAtLeast(0L)
            val shutdownText = L10n.format(
                "online.shutdown_label",
                "%d:%02d".format(totalSec / 60, totalSec % 60),
            )
            val shutdownFont = Fonts.small
            val shutdownHudScale: Float = if (isAndroid) 0.75f else 1f
            topBaselineY -= Fonts.px(4f)
            // final: 빨강, 그 외: 주황.
            val shutdownColor = if (shutdownPhase == "final") {
                Color(0.95f, 0.25f, 0.25f, 1f)
            } else {
                Color(1f, 0.75f, 0.25f, 1f)
            }
            Fonts.withFaceScale(shutdownFont, shutdownHudScale) {
                val shutdownW = Fonts.textWidth(shutdownFont, shutdownText)
                val shutdownX = maxOf(screenW - rightPad - shutdownW, pad)
                Fonts.drawText(batch, shutdownFont, shutdownText, shutdownX, topBaselineY, shutdownColor)
            }
        }
    }

    /**
     * FreePlay 만 — 사람 차례에 힌트 버튼 처리.
     * 힌트가 이미 활성이면 첫 추천이 허용 선택지에 있을 때 그것을 둔다.
     * 힌트가 꺼져 있으면 엔진 순위로 힌트를 켜고 MC 탐색을 시작한다.
     */
    fun highlightEngineHint(liveHand: LiveHand) {
        // Requires FreePlay, a live state where the human can act, and at least one allowed
        // choice.
        if (sessionKind() != SessionKind.FreePlay) return
        val s = liveHand.state ?: return
        if (!TableViewState.fromGameState(s, liveHand.humanSeat).isHumanInteractiveTurn) return
        val allowed = board.allowedChoices(s)
        if (allowed.isEmpty()) return
        val allowedList = BoardController.toChoiceList(allowed)
        when (val hint = table.hintUi) {
            is HintUi.Exhausted -> return
            is HintUi.Active -> {
                // Plays the first recommendation only if it still matches an allowed choice;
                // otherwise the press does nothing.
                val target = hint.choices[0]
                if (allowed.any { BoardController.matches(it, target) }) {
                    playHintChoice(target)
                }
            }
            // When hints are off, the press turns them on instead of playing anything.
            HintUi.Off -> startMcHintSearch(liveHand, s, allowedList)
        }
    }

    private fun startMcHintSearch(liveHand: LiveHand, s: GameState, choices: ChoiceList) {
        if (sessionKind() != SessionKind.FreePlay) return
        // rank returns indices into choices, and indices outside the range are dropped, keeping
        // the ranked order; for example, ranks [2, 0, 7] over 3 choices give choices[2],
        // choices[0].
        val ranked = engine.rank(s, choices)
        val classicChoices = ranked.asList().mapNotNull { if (it in 0 until choices.size) choices[it] else null }
        // Arms from any earlier search are cleared before the classic hint is shown, so stale arms
        // do not remain.
        table.setMcHintArms(emptyList())
        table.activateHint(classicChoices)
        // With MC hints disabled, the engine ranking stays as the hint and no search starts.
        if (!McHints.enabled) return
        // The seed is drawn from the hand's choiceRng, which also advances that generator.
        mcHintSearch.start(s, choices.asList(), liveHand.humanSeat, liveHand.choiceRng.nextLong())
        // Marks that a final snapshot is still owed to the table once the search ends on its own.
        mcHintFinalSnapshotPending = true
        mcHintUiRefreshSec = 0f
    }

    /**
     * tickMcHintUi calls this when the interactive turn ends; it also clears the table
     * recommendation along with the search state.
     */
    fun stopMcHintSearch() {
        mcHintSearch.stop()
        mcHintSearch.clearSnapshot()
        mcHintFinalSnapshotPending = false
        mcHintUiRefreshSec = 0f
        table.clearRecommendation()
    }

    private fun applyMcHintSnapshotToTable() {
        val snap = mcHintSearch.snapshot()
        // With no snapshot yet, only the arms are cleared and the existing hint stays active.
        if (snap == null) {
            table.setMcHintArms(emptyList())
            return
        }
        table.setMcHintArms(snap.arms)
        val best = snap.bestChoices()
        // An empty best list leaves the current hint, such as the engine ranking, in place instead
        // of blanking it.
        if (best.isNotEmpty()) {
            table.activateHint(best)
        }
    }

    fun tickMcHintUi(deltaSec: Float, liveHand: LiveHand) {
        // Early exit when no search is running and no arms or hint are shown.
        if (!mcHintSearch.isRunning && table.getMcHintArms().isEmpty() && table.hintUi is HintUi.Off) return
        val s = liveHand.state
        // Losing the state, the active hand or the human's interactive turn tears down any search
        // and hint UI.
        if (s == null || !liveHand.active || !TableViewState.fromGameState(s, liveHand.humanSeat).isHumanInteractiveTurn) {
            if (mcHintSearch.isRunning || table.getMcHintArms().isNotEmpty() || table.hintUi !is HintUi.Off) {
                stopMcHintSearch()
            }
            return
        }
        // A search that finished on its own has its final snapshot applied once, then keeps that
        // table state; a stopped search keeps its last table state.
        if (!mcHintSearch.isRunning) {
            if (mcHintFinalSnapshotPending) {
                mcHintFinalSnapshotPending = false
                applyMcHintSnapshotToTable()
            }
            return
        }
        // For example, at about 0.0167 s per frame the table refreshes after roughly 60 frames;
        // any time past the interval is discarded when the counter resets to 0.
        mcHintUiRefreshSec += deltaSec
        if (mcHintUiRefreshSec >= MC_HINT_UI_REFRESH_SEC) {
            mcHintUiRefreshSec = 0f
            applyMcHintSnapshotToTable()
        }
    }

    private companion object {
        /**
         * Interval in seconds between snapshot copies while the search is running.
         */
        const val MC_HINT_UI_REFRESH_SEC = 1f
    }
}
