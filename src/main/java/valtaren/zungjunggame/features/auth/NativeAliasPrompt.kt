/*
 * Runs alias editing as one native text dialog at a time, for first login or for a name change.
 * show resets the draft, busy flag and error, then opens the dialog; setError re-opens it with the
 * message as its hint, and hide dismisses it. When the dialog answers, the result is mapped to the
 * open kind's submit or cancel Intent and passed to emit. Every dismiss and every new request
 * bumps gen, so only the callback of the latest dialog still takes effect.
 */
package valtaren.zungjunggame.features.auth

import valtaren.zungjunggame.i18n.L10n
import valtaren.zungjunggame.input.Intent
import valtaren.zungjunggame.net.AliasPolicy
import valtaren.zungjunggame.platform.LineRequest
import valtaren.zungjunggame.platform.OverlayTextPrompt
import valtaren.zungjunggame.ui.stack.StackState

/**
 * Android strategy: the alias surface is a native text dialog, one at a
 * time. The `kind` chosen at [show] gates every later call via [isOpen].
 * A generation counter invalidates late dialog callbacks after the
 * prompt moves on.
 */
internal class NativeAliasPrompt(
    private val prompt: OverlayTextPrompt,
    private val emit: (Intent) -> Unit,
) : AliasPrompt {

    /**
     * Raised by hideOpen and by every requestDialog, so a captured value matches only the newest
     * request.
     */
    private var gen = 0
    private var kind: AliasPrompt.Kind? = null
    private var busy = false
    /**
     * Holds the seed until a dialog reports a value, and is not updated while the user types.
     */
    private var draft = ""
    /**
     * Shown as the next dialog's hint; when blank, the localized field hint is used instead.
     */
    private var error = ""

    override fun show(kind: AliasPrompt.Kind, seed: String) {
        // Showing the already open kind does nothing and keeps its draft; a different kind
        // replaces the open dialog.
        if (this.kind == kind) return
        hideOpen()
        this.kind = kind
        draft = seed
        busy = false
        error = ""
        requestDialog()
    }

    override fun hide(kind: AliasPrompt.Kind) {
        if (this.kind != kind) return
        hideOpen()
    }

    override fun isOpen(kind: AliasPrompt.Kind) = this.kind == kind

    override fun isBusy(kind: AliasPrompt.Kind) = isOpen(kind) && busy

    override fun text(kind: AliasPrompt.Kind) = if (isOpen(kind)) draft else ""

    override fun setBusy(kind: AliasPrompt.Kind, busy: Boolean) {
        if (!isOpen(kind)) return
        this.busy = busy
        // Going busy clears a previous error, while leaving busy keeps it.
        if (busy) error = ""
    }

    override fun setError(kind: AliasPrompt.Kind, message: String) {
        if (!isOpen(kind)) return
        busy = false
        error = message
        // Re-requests the dialog so the message appears as its hint, with the current draft still
        // filled in.
        requestDialog()
    }

    override fun restoredStack(state: StackState): StackState {
        // Alias prompts are dialogs here, not stack routes: strip any
        // alias route left in the restored stack.
        val drop = AliasPrompt.Kind.entries.map { it.routeId }.toSet()
        val kept = state.entries.filterNot { it.id in drop }
        // Returns the same instance when no alias route was present.
        return if (kept.size == state.entries.size) state
        else StackState(kept)
    }

    private fun hideOpen() {
        // Incremented even when nothing is open, so any pending callback is dropped.
        gen++
        kind = null
        busy = false
        error = ""
        prompt.dismiss()
    }

    private fun requestDialog() {
        val open = kind ?: return
        // For example, if gen is 3 this request captures 4, and a later setError raises gen to 5,
        // so this dialog's callback is ignored.
        gen++
        val mine = gen
        prompt.request(LineRequest(
            title = L10n.get("alias.edit_title"),
            text = draft,
            hint = error.ifBlank { L10n.get("alias.field") },
            selectAll = true,
            maxLength = 96,
            acceptEdit = AliasPolicy::allowsEdit,
        )) { value ->
            if (mine != gen || kind != open) return@request
            // A null value is a cancel: the draft stays as it was and the kind's exit Intent is
            // emitted.
            if (value == null) {
                emit(cancelExit(open))
            } else {
                // The draft is stored before emitting, so a handler that reads text(kind) sees the
                // submitted value.
                draft = value
                emit(submitIntent(open))
            }
        }
    }

    private fun submitIntent(kind: AliasPrompt.Kind): Intent = when (kind) {
        AliasPrompt.Kind.FirstLogin -> Intent.FirstLoginSubmit
        AliasPrompt.Kind.ChangeName -> Intent.SaveDisplayName
    }

    private fun cancelExit(kind: AliasPrompt.Kind): Intent = when (kind) {
        AliasPrompt.Kind.FirstLogin -> Intent.FirstLoginBack
        AliasPrompt.Kind.ChangeName -> Intent.CancelDisplayName
    }
}
