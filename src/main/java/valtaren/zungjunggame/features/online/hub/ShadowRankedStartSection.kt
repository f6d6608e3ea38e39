/*
 * Appends the shadow-ranked start controls to a row stack in a fixed order: a one-or-two rounds
 * choice, a toggle for the patternless rule, a note when signed out, then rows picked by the
 * current start state. Most heights come straight from the metrics, but state notes take the
 * larger of noteH and the text height from the supplied measure function. A pending start adds a
 * note plus a cancel action, a failure adds a mapped error note plus a retry action, and any other
 * state adds a start action flagged with view.signedIn. Nothing is kept between calls; each call
 * writes straight into the given stack.
 */
package valtaren.zungjunggame.features.online.hub

import valtaren.zungjunggame.engine.GameConfig
import valtaren.zungjunggame.i18n.L10n
import valtaren.zungjunggame.net.PatternlessRule
import valtaren.zungjunggame.net.ShadowRankedStartFailure
import valtaren.zungjunggame.online.ShadowRankedStartState
import kotlin.math.max

class ShadowRankedStartSection {
    fun add(
        rows: HubStack<ShadowRow>,
        m: ShadowMetrics,
        view: ShadowRankedView,
        draft: GameConfig?,
        measure: (String) -> Float
    ) {
        // A null draft gives null rounds, so neither choice is marked; rounds of 2 marks only the
        // second.
        val rounds = draft?.rounds
        rows.add(ShadowChoicesRow(listOf(
            ShadowChoice(L10n.get("presence.rounds_one"), HubVerdict.SetRoundsOne, rounds == 1),
            ShadowChoice(L10n.get("presence.rounds_two"), HubVerdict.SetRoundsTwo, rounds == 2)
        ), m.rowH), m.rowH)
        // Comparing to true makes a null draft or null flag show the off value; the gap after is
        // Line when the signed-out note follows.
        rows.add(ShadowToggleRow(
            PatternlessRule.caption(),
            PatternlessRule.settingValue(draft?.allowChickenHands == true),
            HubVerdict.ToggleChicken,
            m.rowH
        ), m.rowH, trail = if (view.signedIn) HubGap.Block else HubGap.Line)
        if (!view.signedIn) {
            rows.add(ShadowNoteRow(L10n.get("shadowRanked.signedOut"), ShadowTone.Muted, m.noteH), m.noteH)
        }
        when (val start = view.start) {
            is ShadowRankedStartState.Starting -> {
                val text = L10n.get("shadowRanked.pending")
                // If measure returns 30 and noteH is 24 the row is 30 tall; a text measuring 10
                // keeps 24.
                val height = max(m.noteH, measure(text))
                rows.add(ShadowNoteRow(text, ShadowTone.Normal, height), height, trail = HubGap.Block)
                rows.add(ShadowActionRow(
                    L10n.get("shadowRanked.cancel"),
                    HubVerdict.CancelStart,
                    true,
                    m.actionH
                ), m.actionH)
            }
            is ShadowRankedStartState.Failed -> {
                val text = failureCopy(start.failure)
                val height = max(m.noteH, measure(text))
                rows.add(ShadowNoteRow(text, ShadowTone.Error, height), height, trail = HubGap.Block)
                rows.add(ShadowActionRow(
                    L10n.get("shadowRanked.retry"),
                    HubVerdict.Retry,
                    true,
                    m.actionH
                ), m.actionH)
            }
            else -> rows.add(ShadowActionRow(
                L10n.get("shadowRanked.start"),
                HubVerdict.Start,
                view.signedIn,
                m.actionH
            ), m.actionH)
        }
    }

    /**
     * The when has no else, so a new failure value must be mapped here; NoSession reuses the
     * signed-out text.
     */
    private fun failureCopy(failure: ShadowRankedStartFailure): String {
        return when (failure) {
            ShadowRankedStartFailure.Unauthorized -> L10n.get("shadowRanked.failure.unauthorized")
            ShadowRankedStartFailure.Unavailable -> L10n.get("shadowRanked.failure.unavailable")
            ShadowRankedStartFailure.Network -> L10n.get("shadowRanked.failure.network")
            ShadowRankedStartFailure.Timeout -> L10n.get("shadowRanked.failure.timeout")
            ShadowRankedStartFailure.NoSession -> L10n.get("shadowRanked.signedOut")
        }
    }
}
