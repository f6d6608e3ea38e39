/*
 * Turns one key press into a list of intents. F11 always yields a fullscreen toggle first. An
 * active text field stops every other key. Otherwise the paint stack is walked from the top down:
 * the first layer that is neither Screen nor Context and is not in the pass-through list decides,
 * and board keys are then never consulted. Only when no such layer decides does boardKeys map the
 * key, using the KeyboardContext flags.
 */
package valtaren.zungjunggame.input

import com.badlogic.gdx.Input
import valtaren.zungjunggame.runtime.RouteIds
import valtaren.zungjunggame.ui.stack.LayerRole
import valtaren.zungjunggame.ui.stack.Route
import valtaren.zungjunggame.ui.stack.Stack

internal class KeyboardArbiter {

    fun intentsFor(
        keycode: Int,
        ctrl: Boolean,
        shift: Boolean,
        stack: Stack,
        ctx: KeyboardContext,
    ): List<Intent> {
        // The capacity is 2 because the list holds at most the F11 toggle plus one overlay or
        // board intent.
        val out = ArrayList<Intent>(2)
        if (keycode == Input.Keys.F11) out += Intent.ToggleFullscreen

        // This check comes after F11, so fullscreen still toggles while typing, but no other key
        // reaches overlays or the board.
        if (ctx.textFieldActive) return out

        // Topmost overlay decides; the ids that `continue` let keys pass to the layer below.
        for (instance in stack.paintRange.asReversed()) {
            // Screen and Context layers never consume keys, so board keys need every other layer
            // above them to pass through.
            if (instance.spec.role == LayerRole.Screen || instance.spec.role == LayerRole.Context) continue
            when (RouteIds.catalogIdOf(instance.route)) {
                "score_breakdown", "leaderboard", "hint_button",
                "tutorial_lesson", "tutorial_coach", "tutorial_quiz",
                "match_history", "score_table" -> continue
                "reference" -> if (keycode == Input.Keys.DEL) {
                    out += Intent.ReferenceBack
                }
                "away" -> when (keycode) {
                    Input.Keys.SPACE, Input.Keys.ENTER, Input.Keys.NUMPAD_ENTER ->
                        out += Intent.AwayResume
                }
                "new_game_setup" -> when (keycode) {
                    Input.Keys.ENTER, Input.Keys.NUMPAD_ENTER ->
                        out += Intent.NewGame
                }
                "confirm" -> when (keycode) {
                    Input.Keys.N -> out += Intent.ConfirmNo
                    Input.Keys.Y, Input.Keys.ENTER, Input.Keys.NUMPAD_ENTER ->
                        out += Intent.ConfirmYes
                }
                "shadow_ranked_hands" -> when (keycode) {
                    Input.Keys.LEFT -> out += Intent.ShadowRankedHandsStep(-1)
                    Input.Keys.RIGHT -> out += Intent.ShadowRankedHandsStep(1)
                }
            }
            // Any id reaching here returns, including ids not listed above, even when nothing
            // matched, so board keys are blocked. For example, Ctrl+R under "reference" returns an
            // empty list.
            return out
        }
        out += boardKeys(keycode, ctrl, shift, stack, ctx)
        return out
    }

    private fun boardKeys(
        keycode: Int,
        ctrl: Boolean,
        shift: Boolean,
        stack: Stack,
        ctx: KeyboardContext,
    ): List<Intent> {
        val out = ArrayList<Intent>(1)
        when (keycode) {
            Input.Keys.R -> if (ctrl && !ctx.referenceVisible) out += Intent.OpenReference()
            Input.Keys.T -> if (ctx.gameActive) {
                // T toggles the sheet: Back when it is already on the stack, otherwise a push.
                // Because "score_table" is a pass-through id, T reaches this line even while the
                // sheet is on top.
                val sheetOpen = stack.contains(Route.Modal("score_table").key)
                out += if (sheetOpen) Intent.Back else Intent.PushRoute(Route.Modal("score_table"))
            }
            Input.Keys.N -> if (ctx.allowNextHand) out += Intent.NextHand
            Input.Keys.H -> if (ctx.allowHint && !ctx.scoreTableVisible) out += Intent.Hint
            Input.Keys.SPACE -> {
                val decline = ctx.nonHuDecline
                // Space priority: Ctrl+Space gives AI assist when hints are allowed; plain Space
                // applies a pending decline before discarding the drawn tile; Shift+Space does
                // nothing. A visible score table blocks all three.
                if (ctrl && ctx.allowHint && !ctx.scoreTableVisible) {
                    out += Intent.AiAssist
                } else if (decline != null && !ctrl && !shift && !ctx.scoreTableVisible) {
                    out += Intent.ApplyChoice(decline)
                } else if (!ctrl && !shift && ctx.canDiscardDrawnTile && !ctx.scoreTableVisible) {
                    out += Intent.DiscardDrawnTile
                }
            }
            Input.Keys.NUMPAD_ENTER, Input.Keys.ENTER -> {
                val claim = ctx.unambiguousClaim
                // Enter applies a single unambiguous claim first; only without one does it
                // advance, gated by nextHandReady rather than the allowNextHand flag that N uses.
                if (claim != null) {
                    out += Intent.ApplyChoice(claim)
                } else if (ctx.nextHandReady) {
                    out += Intent.NextHand
                }
            }
        }
        return out
    }
}
