/*
 * A single-line text field drawn over the game. It sends keyboard, pointer, clipboard and system
 * text-prompt input to an OverlayTextBuffer, which holds the text, caret and selection. Callers
 * set the bounds with layout and call render each frame. render also keeps the font that indexAtX
 * uses to map clicks to caret positions, so a click before the first render puts the caret at the
 * end of the text. Key handling only runs while the field is focused and enabled. blur bumps the
 * paste and prompt generation counters, so a clipboard or prompt result that arrives later is
 * dropped. The caret blink is timed from lastActivityMs, which each edit, move or focus change
 * resets.
 */
package valtaren.zungjunggame.render.ui

import com.badlogic.gdx.Input
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import valtaren.zungjunggame.platform.LineRequest
import valtaren.zungjunggame.platform.OverlayClipboard
import valtaren.zungjunggame.platform.OverlayTextPrompt
import valtaren.zungjunggame.render.fonts.Fonts
import kotlin.math.max

class OverlayTextField(
    maxLength: Int,
    rejectWhitespace: Boolean = false,
    private val clipboard: OverlayClipboard = OverlayClipboard.create(),
    private val textPrompt: OverlayTextPrompt = OverlayTextPrompt.create(),
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    val buffer = OverlayTextBuffer(maxLength, rejectWhitespace)

    val text: String get() = buffer.text

    var enabled = true
    var promptTitle: () -> String = { "" }

    // Starts at construction time and is only moved by resetBlink, so the caret blink phase
    // restarts on each activity.
    var lastActivityMs = clock()
        private set

    var focused: Boolean = false
        private set

    fun resetBlink(now: Long = clock()) {
        lastActivityMs = now
    }

    // The caret shows for the first BLINK_INTERVAL_MS after activity and then alternates. For
    // example, elapsed 0–499 is shown, 500–999 is hidden and 1000–1499 is shown again. A clock
    // that has stepped backwards is treated as zero elapsed.
    fun isCaretVisible(now: Long = clock()): Boolean {
        if (!focused || !enabled) return false
        // While a drag selection is in progress the caret stays solid rather than blinking.
        if (dragging) return true
        val elapsed = (now - lastActivityMs).coerceAtLeast(0L)
        return (elapsed / BLINK_INTERVAL_MS) % 2L == 0L
    }

    var left = 0f
        private set
    var bottom = 0f
        private set
    var width = 0f
        private set
    var height = 0f
        private set
    private var dragging = false
    private var font: BitmapFont? = null

    // Bumped to invalidate pending asynchronous paste / prompt callbacks.
    private var pasteGen = 0
    private var promptGen = 0

    fun layout(left: Float, bottom: Float, width: Float, height: Float) {
        this.left = left
        this.bottom = bottom
        this.width = width
        this.height = height
    }

    // The bounds are inclusive on every edge, so a point exactly on the border counts as inside.
    fun contains(worldX: Float, worldY: Float): Boolean =
        worldX >= left && worldX <= left + width &&
            worldY >= bottom && worldY <= bottom + height

    fun focus() {
        focused = true
        resetBlink()
    }

    fun blur() {
        focused = false
        dragging = false
        pasteGen++
        promptGen++
        buffer.setCaret(buffer.caret, extend = false)
    }

    fun replaceAll(value: String) {
        buffer.replaceAll(value)
        resetBlink()
    }

    fun setExact(value: String) {
        buffer.setExact(value)
        resetBlink()
    }

    var acceptEdit: (current: String, candidate: String) -> Boolean
        get() = buffer.acceptEdit
        set(value) {
            buffer.acceptEdit = value
        }

    fun selectAll() {
        buffer.selectAll()
        resetBlink()
    }

    // Returns whether the key was handled, and unhandled keys return false. With command held, the
    // arrows and backspace work word by word and A/C/X/V act as select-all, copy, cut and paste.
    // Without command, those four letters are not consumed here, which leaves them for keyTyped to
    // insert.
    fun keyDown(keycode: Int, command: Boolean, shift: Boolean): Boolean {
        if (!focused || !enabled) return false
        val consumed = when (keycode) {
            Input.Keys.LEFT -> {
                if (command) buffer.movePrevWord(shift) else buffer.moveLeft(shift)
                true
            }
            Input.Keys.RIGHT -> {
                if (command) buffer.moveNextWord(shift) else buffer.moveRight(shift)
                true
            }
            Input.Keys.HOME -> {
                buffer.moveHome(shift)
                true
            }
            Input.Keys.END -> {
                buffer.moveEnd(shift)
                true
            }
            Input.Keys.BACKSPACE -> {
                if (command) buffer.deletePrevWord() else buffer.backspace()
                true
            }
            Input.Keys.FORWARD_DEL -> {
                buffer.deleteForward()
                true
            }
            Input.Keys.A -> if (command) { buffer.selectAll(); true } else false
            Input.Keys.C -> if (command) {
                copySelection()
                true
            } else false
            Input.Keys.X -> if (command) {
                cutSelection()
                true
            } else false
            Input.Keys.V -> if (command) {
                requestPaste()
                true
            } else false
            else -> false
        }
        if (consumed) resetBlink()
        return consumed
    }

    fun keyTyped(character: Char, command: Boolean): Boolean {
        if (!focused || !enabled) return false
        // Enter, backspace and other control characters are swallowed without being inserted.
        // Backspace and delete are already handled by keyDown.
        if (character == '\r' || character == '\n' || character == '\b') return true
        if (character.code < 32 || character.code == 127) return true
        // Characters typed while command is held, as from Ctrl+C, are consumed so the shortcut
        // letter does not end up in the text.
        if (command) return true
        buffer.typeChar(character)
        resetBlink()
        return true
    }

    // Returns false and leaves focus unchanged when the field is disabled or the point is outside
    // it. Otherwise the press focuses the field. extend carries the shift state into the buffer.
    fun pointerDown(worldX: Float, worldY: Float, extend: Boolean): Boolean {
        if (!enabled || !contains(worldX, worldY)) return false
        focused = true
        resetBlink()
        // When the platform prompt replaces the keyboard, a press opens that prompt and does not
        // place the caret or start a drag.
        if (textPrompt.replacesKeyboard) {
            requestOsText()
            return true
        }
        buffer.setCaret(indexAtX(worldX), extend)
        dragging = true
        return true
    }

    // Only acts after pointerDown has started a drag. Only x is used, so dragging above or below
    // the field still moves the selection end.
    fun pointerDrag(worldX: Float) {
        if (!dragging || !enabled) return
        buffer.setCaret(indexAtX(worldX), extend = true)
        resetBlink()
    }

    fun pointerUp() {
        dragging = false
    }

    fun render(
        batch: SpriteBatch,
        px: Texture,
        font: BitmapFont,
        pointerWorldX: Float,
        pointerWorldY: Float,
    ) {
        this.font = font
        // NaN coordinates mean there is no pointer, so the field is never shown as hovered.
        val hovered = !pointerWorldX.isNaN() && !pointerWorldY.isNaN() && contains(pointerWorldX, pointerWorldY)
        val rim = when {
            focused -> Color(1f, 0.92f, 0.45f, 0.95f)
            hovered -> Color(0.85f, 0.88f, 0.70f, 0.70f)
            else -> Color(0.70f, 0.78f, 0.62f, 0.50f)
        }
        UiPlate.drawPlate(
            batch, px, left, bottom, width, height,
            Color(0.04f, 0.07f, 0.06f, 0.98f),
            rim,
            max(1.2f, Fonts.px(1.5f)),
        )

        val pad = Fonts.px(12f)
        val display = buffer.text
        val textX = left + pad
        val textY = bottom + height * 0.5f

        val lineH = Fonts.textHeight(font, display)
        // The highlight is drawn before the text so the glyphs sit on top of it. Its width is at
        // least one unit.
        if (focused && buffer.hasSelection) {
            val selLeft = textX + prefixWidth(font, display, buffer.selectionStart)
            val selRight = textX + prefixWidth(font, display, buffer.selectionEnd)
            val selW = (selRight - selLeft).coerceAtLeast(1f)
            val selInset = Fonts.px(8f)
            batch.setColor(1f, 0.92f, 0.45f, 0.35f)
            batch.draw(px, selLeft, bottom + selInset, selW, height - selInset * 2f)
            // Resets the batch tint so later draws are not coloured by the highlight.
            batch.color = Color.WHITE
        }

        Fonts.drawText(batch, font, display, textX, textY + lineH * 0.5f, Color(0.96f, 0.94f, 0.88f, 1f))

        val caretOn = isCaretVisible()
        if (caretOn) {
            val caretX = textX + prefixWidth(font, display, buffer.caret)
            val caretW = max(1.5f, Fonts.px(2f))
            val caretInset = Fonts.px(8f)
            batch.setColor(1f, 0.96f, 0.82f, 1f)
            batch.draw(px, caretX, bottom + caretInset, caretW, height - caretInset * 2f)
            batch.color = Color.WHITE
        }
    }

    // Indexes past the end are clamped to the text length, and an index of 0 or less gives width
    // 0.
    private fun prefixWidth(font: BitmapFont, display: String, index: Int): Float {
        if (index <= 0 || display.isEmpty()) return 0f
        return Fonts.textWidth(font, display.substring(0, index.coerceAtMost(display.length)))
    }

    // Returns the character boundary nearest x, using the same 12px pad as render. It measures
    // each prefix in turn and picks boundary i-1 when x lies left of the midpoint between the
    // widths of prefixes i-1 and i. For example, with prefix widths 0, 10 and 22, x=4 falls under
    // 5 and gives 0, while x=7 falls under 16 and gives 1. Each call measures every prefix, so the
    // cost grows with the square of the text length.
    private fun indexAtX(worldX: Float): Int {
        val f = font ?: return buffer.text.length
        val display = buffer.text
        if (display.isEmpty()) return 0
        val pad = Fonts.px(12f)
        val x = worldX - left - pad
        if (x <= 0f) return 0
        var prevW = 0f
        for (i in 1..display.length) {
            val w = Fonts.textWidth(f, display.substring(0, i))
            if (x < (prevW + w) * 0.5f) return i - 1
            prevW = w
        }
        return display.length
    }

    // With nothing selected the clipboard is left as it was.
    private fun copySelection() {
        val selected = buffer.selectedText
        if (selected.isEmpty()) return
        clipboard.copy(selected)
    }

    private fun cutSelection() {
        val removed = buffer.cutText()
        if (removed.isEmpty()) return
        clipboard.copy(removed)
    }

    // The callback applies the result only if no newer prompt or blur has bumped promptGen and the
    // field is still focused and enabled. A null result is ignored.
    private fun requestOsText() {
        val gen = ++promptGen
        textPrompt.request(
            LineRequest(promptTitle(), text, selectAll = buffer.hasSelection, maxLength = buffer.maxLength)
        ) { raw ->
            if (gen == promptGen && focused && enabled && raw != null) {
                replaceAll(raw)
            }
        }
    }

    // The paste arrives through a callback. A newer paste, a blur or losing focus or enabled state
    // discards it, and a null or empty result changes nothing.
    private fun requestPaste() {
        val gen = ++pasteGen
        clipboard.paste { raw ->
            if (gen != pasteGen || !focused || !enabled) return@paste
            if (!raw.isNullOrEmpty()) {
                buffer.paste(raw)
                resetBlink()
            }
        }
    }

    companion object {
        /**
         * Length of each on and off phase of the caret blink, so one full blink takes 1000 ms.
         */
        const val BLINK_INTERVAL_MS = 500L
    }
}
