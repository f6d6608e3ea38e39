package valtaren.zungjunggame.android

import android.app.AlertDialog
import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.badlogic.gdx.backends.android.AndroidApplication
import valtaren.zungjunggame.net.AliasPolicy
import valtaren.zungjunggame.platform.LineRequest
import valtaren.zungjunggame.platform.OverlayTextPrompt
import valtaren.zungjunggame.platform.postToAppThread

/**
 * 안드로이드 텍스트 입력 프롬프트 — AlertDialog 안의 EditText로 한 줄을 입력받는다.
 *
 * OK·Done(키보드 완료)·취소 중 **정확히 하나**만 결과를 올린다(세션 `gen`, 중복 호출 무시). 취소/null은 "입력 취소".
 */
class AndroidOverlayTextPrompt(private val activity: AndroidApplication) : OverlayTextPrompt {

    /** 자체 입력칸이 키보드 입력을 대신한다. */
    override val replacesKeyboard: Boolean = true

    private var dialog: AlertDialog? = null

    /** OK·취소·Done 중 **하나**에 결과를 올리는 세션 번호 — 여러 경로가 발화해도 onDone은 1회(이중 실행 방지). */
    private var gen = 0

    override fun request(request: LineRequest, onDone: (String?) -> Unit) {
        // Each request takes a new session number; a dialog built for an older number never
        // reports, so a later request or dismiss() cancels earlier ones.
        val id = ++gen
        activity.runOnUiThread {
            // request() may be called again before this block runs on the UI thread; only the
            // newest one builds a dialog.
            if (id != gen) return@runOnUiThread              // 이미 다른 요청으로 밀림
            dismissUnlocked()

            fun finish(value: String?) {
                if (id != gen) return // 다른 경로(OK/Done/취소)가 이미 처리함
                // Bumping gen here makes any second path (OK then cancel listener, or Done then
                // dismiss) return early, so onDone runs once.
                gen++
                dismissUnlocked()
                // 결과는 앱 스레드로 넘겨 전달한다.
                postToAppThread { onDone(value) }
            }

            val input = EditText(activity).apply {
                setText(request.text)
                hint = request.hint
                setSingleLine(true)
                imeOptions = EditorInfo.IME_ACTION_DONE
                inputType = InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_VARIATION_PERSON_NAME or
                    InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                setSelectAllOnFocus(request.selectAll)
                filters = inputFilters(request)
            }
            input.setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    finish(input.text?.toString())
                    true
                } else {
                    false
                }
            }

            val shown = AlertDialog.Builder(activity)
                .setTitle(request.title)
                .setView(input)
                .setPositiveButton(android.R.string.ok) { _, _ -> finish(input.text?.toString()) }
                .setNegativeButton(android.R.string.cancel) { _, _ -> finish(null) }
                .setOnCancelListener { finish(null) }
                .create()
            // 다이얼로그 창이 포커스와 IME를 받을 수 있게 한다.
            shown.window?.clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
            )
            // Together with clearing the focus flags, this lets the keyboard appear over the
            // dialog.
            shown.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            shown.setOnShowListener {
                input.requestFocus()
                if (request.selectAll) input.selectAll()
                val manager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                // Posted so the keyboard is asked for after the EditText has taken focus in the
                // shown window.
                input.post { manager?.showSoftInput(input, InputMethodManager.SHOW_FORCED) }
            }
            dialog = shown
            shown.show()
        }
    }

    /**
     * Raising gen first makes a dialog still being built or shown finish without reporting.
     */
    override fun dismiss() {
        gen++
        activity.runOnUiThread { dismissUnlocked() }
    }

    private fun dismissUnlocked() {
        dialog?.dismiss()
        dialog = null
    }

    /** 최대 길이 제한과, 요청에 편집 정책이 있으면 그 정책을 통과하는 가장 긴 입력만 받는 필터를 만든다. */
    private fun inputFilters(request: LineRequest): Array<InputFilter> {
        val filters = ArrayList<InputFilter>(2)
        // Zero, negative and Int.MAX_VALUE mean no length limit, so no LengthFilter is added.
        if (request.maxLength in 1 until Int.MAX_VALUE) {
            filters += InputFilter.LengthFilter(request.maxLength)
        }
        val policy = request.acceptEdit
        if (policy != null) {
            filters += InputFilter { source, start, end, dest, dstart, dend ->
                val prefix = dest.subSequence(0, dstart).toString()
                val suffix = dest.subSequence(dend, dest.length).toString()
                val incoming = source.subSequence(start, end).toString()
                val before = dest.toString()
                // The whole edit is judged as the resulting text; returning null keeps the edit
                // unchanged.
                if (policy(before, prefix + incoming + suffix)) {
                    null
                } else {
                    // Rejected edits keep the longest accepted part of the incoming text, e.g.
                    // pasting "abc" where only "ab" passes keeps "ab".
                    val take = AliasPolicy.longestAccepted(before, prefix, incoming, suffix, policy)
                    // 받을 수 있는 부분이 없으면 기존 내용을 그대로 둔다.
                    if (take.isEmpty()) dest.subSequence(dstart, dend) else take
                }
            }
        }
        return filters.toTypedArray()
    }
}
