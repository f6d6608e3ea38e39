/*
 * Draws the modal settings panel and turns pointer input on it into SettingsVerdict values. Each
 * render call measures the text, sizes and centres the panel in the overlay viewport, and stores
 * rectangles for the rows, the close button and the volume slider before drawing them. The pointer
 * methods then hit-test against those stored rectangles. A gesture is expected to run
 * onPointerDown, any onPointerDrag calls, then onPointerUp or cancelGesture, and the press fields
 * carry its state between those calls. Volume changes are reported during the press and the drag,
 * while toggles, close and digest steps are reported only on release.
 */
package valtaren.zungjunggame.features.settings

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.utils.Disposable
import valtaren.zungjunggame.i18n.L10n
import valtaren.zungjunggame.net.NotificationPrefsScale
import valtaren.zungjunggame.persist.UiPreferences
import valtaren.zungjunggame.render.assets.WhitePixel
import valtaren.zungjunggame.render.fonts.Fonts
import valtaren.zungjunggame.render.ui.CloseButton
import valtaren.zungjunggame.render.ui.OverlayChrome
import valtaren.zungjunggame.render.ui.OverlayViewport
import valtaren.zungjunggame.render.ui.Slider
import valtaren.zungjunggame.render.ui.tapSlopPx
import valtaren.zungjunggame.ui.GestureSurface
import valtaren.zungjunggame.ui.Rect
import kotlin.math.abs

/**
 * The settings modal: tile labels and sounds toggles, the sound volume [Slider], and, for a
 * signed-in player, the email opt-in toggle and the digest-interval +/- control. Layout state
 * from the last render drives hit tests, so input before the first render hits nothing.
 */
class SettingsOverlay : Disposable, GestureSurface<SettingsVerdict> {

    /**
     * One layout object is reused by every drawButton call in drawToggle and drawStep.
     */
    private val glyphs = GlyphLayout()
    private val closeButton = CloseButton()
    /**
     * The value starts at the default, but each render overwrites it with the stored volume unless
     * a drag is under way.
     */
    private val volume = Slider(0, UiPreferences.MAX_SOUND_VOLUME, UiPreferences.DEFAULT_SOUND_VOLUME)

    /**
     * Set by render or seedLayoutForTest and null before either runs. emailRow and digestTrack go
     * back to null whenever the email section is hidden, so the Email and Digest targets cannot be
     * hit then.
     */
    private var panel: Rect? = null
    private var tileLabelsRow: Rect? = null
    private var soundsRow: Rect? = null
    private var emailRow: Rect? = null
    private var digestTrack: Rect? = null

    /** Digest hours drawn last, so a +/- press steps from what the player saw. */
    private var digestHours: Int = NotificationPrefsScale.HOURS.first()

    /**
     * Records which region took the current press. None means there is no press.
     */
    private enum class PressTarget { None, Panel, Close, TileLabels, Sounds, Volume, Email, Digest }
    private var pressTarget = PressTarget.None
    /**
     * NaN means no press is held, and the slop test in onPointerDrag skips on NaN.
     */
    private var pressX = Float.NaN
    private var pressY = Float.NaN
    /**
     * Once set, this stays set until clearGesture, so the pointer coming back near the start does
     * not restore the tap.
     */
    private var dragged = false
    /**
     * Non-null only when the press landed on the slider.
     */
    private var pressVolume: Int? = null

    private fun whitePixel(): Texture = WhitePixel.get()

    /** Geometry of the last render; the panel is null before it. */
    fun measureGeometry(): SettingsGeometry = SettingsGeometry(
        panel = panel,
        tileLabelsRow = tileLabelsRow,
        soundsRow = soundsRow,
        volumeTrack = if (volume.width > 0f) Rect(volume.left, volume.bottom, volume.width, volume.height) else null,
        emailRow = emailRow,
        digestTrack = digestTrack,
        closeButton = if (closeButton.side > 0f) Rect(closeButton.leftX, closeButton.bottomY, closeButton.side, closeButton.side) else null,
    )

    /** A press outside the panel is declined, so the route's outside handling takes it. */
    override fun onPointerDown(x: Float, y: Float): Boolean {
        // Clearing first means a press that misses the panel leaves no stale target from an
        // earlier gesture.
        clearGesture()
        val p = panel ?: return false
        if (!p.contains(x, y)) return false
        pressX = x
        pressY = y
        // The first rectangle that matches wins, so the close button and the slider take
        // precedence over any row they overlap. A press inside the panel that hits nothing else
        // becomes Panel: it is accepted, and its release yields None.
        pressTarget = when {
            closeButton.contains(x, y) -> PressTarget.Close
            volume.contains(x, y) -> PressTarget.Volume
            tileLabelsRow?.contains(x, y) == true -> PressTarget.TileLabels
            soundsRow?.contains(x, y) == true -> PressTarget.Sounds
            emailRow?.contains(x, y) == true -> PressTarget.Email
            digestTrack?.contains(x, y) == true -> PressTarget.Digest
            else -> PressTarget.Panel
        }
        // The slider snaps to the pressed step at once; the value goes out as the press verdict.
        if (pressTarget == PressTarget.Volume) pressVolume = volume.onPointerDown(x, y)
        return true
    }

    /**
     * Reported once right after the press and cleared by the next down, up or cancel.
     */
    override fun pressVerdict(): SettingsVerdict? = pressVolume?.let { SettingsVerdict.Volume(it) }

    /** A volume drag reports each new step; any other press that moves past the slop is no tap. */
    override fun onPointerDrag(x: Float, y: Float): SettingsVerdict? {
        // The slider owns volume presses. A verdict goes out only when the step changes, so a drag
        // that stays on, say, step 5 returns null. Volume presses never set dragged, but their
        // release yields None anyway.
        if (pressTarget == PressTarget.Volume) {
            val before = volume.value
            val value = volume.onPointerDrag(x) ?: return null
            return if (value != before) SettingsVerdict.Volume(value) else null
        }
        // Either axis can break the tap. With a slop of 10, moving 12 px sideways after pressing a
        // toggle cancels the toggle even if the release lands back on it.
        if (!pressY.isNaN() && (abs(y - pressY) > tapSlopPx() || abs(x - pressX) > tapSlopPx())) dragged = true
        return null
    }

    /**
     * A toggle, close or digest step fires when the press began on it and never dragged; the
     * volume was already reported while pressing and dragging.
     */
    override fun onPointerUp(x: Float, y: Float): SettingsVerdict {
        // These are captured before clearGesture resets them.
        val target = pressTarget
        val tap = !dragged
        val startX = pressX
        // The slider is released on every pointer-up, whatever the target.
        volume.onPointerUp()
        clearGesture()
        // The release point is not tested. The target chosen on press decides the verdict.
        if (!tap) return SettingsVerdict.None
        return when (target) {
            PressTarget.Close -> SettingsVerdict.Close
            PressTarget.TileLabels -> SettingsVerdict.Row("tileLabels")
            PressTarget.Sounds -> SettingsVerdict.Row("sounds")
            PressTarget.Email -> SettingsVerdict.Row("emailOptIn")
            PressTarget.Digest -> {
                // The left half steps down, the right half up; the step is clamped onto the scale.
                val track = digestTrack ?: return SettingsVerdict.None
                // The press x decides the direction, not the release x. At step 2, a press left of
                // centre gives step 1. At step 0 the -1 clamps back to 0, and the verdict then
                // repeats the current step. The verdict carries a step index, not hours.
                val delta = if (startX < track.centerX) -1 else 1
                val step = (NotificationPrefsScale.stepFor(digestHours) + delta)
                    .coerceIn(0, NotificationPrefsScale.MAX_STEP)
                SettingsVerdict.DigestInterval(step)
            }
            else -> SettingsVerdict.None
        }
    }

    /**
     * Clearing the slider's drag also lets the next render take the stored volume again.
     */
    override fun cancelGesture() {
        volume.clearDrag()
        clearGesture()
    }

    private fun clearGesture() {
        pressTarget = PressTarget.None
        pressX = Float.NaN
        pressY = Float.NaN
        dragged = false
        pressVolume = null
    }

    /**
     * Layout and drawing happen in the same call, so every call replaces all hit rectangles.
     * Leaving out digestIntervalHours keeps the hours from the previous call. pointerX and
     * pointerY only drive the hover highlights.
     */
    fun render(
        batch: SpriteBatch,
        screenW: Float,
        screenH: Float,
        showTileLabels: Boolean,
        soundsEnabled: Boolean,
        soundVolume: Int,
        pointerX: Float = Float.NaN,
        pointerY: Float = Float.NaN,
        emailVisible: Boolean = false,
        emailOptIn: Boolean = false,
        digestIntervalHours: Int = digestHours,
    ) {
        // The fonts must exist before line heights and widths are read below.
        Fonts.ensureCreated()
        val px = whitePixel()
        val titleFont = Fonts.labelActive
        val rowFont = Fonts.button
        // Both the drawn text and the +/- step in onPointerUp read this coerced value.
        digestHours = NotificationPrefsScale.coerce(digestIntervalHours)
        // The stored volume wins unless the player is dragging the thumb right now.
        if (!volume.isDragging()) volume.setValue(soundVolume)

        val title = L10n.get("settings.title")
        val padX = Fonts.px(24f)
        val padY = Fonts.px(20f)
        val gap = Fonts.px(10f)
        // Rows are at least 48 scaled px tall and grow with the font's line height.
        val rowH = maxOf(Fonts.px(48f), rowFont.lineHeight + Fonts.px(22f))
        val sliderH = maxOf(Fonts.px(64f), rowFont.lineHeight + Fonts.px(44f))
        val labels = listOf("settings.tile_labels", "settings.sounds", "settings.email_opt_in")
        // Width comes from the title plus two close-button sides, or from the widest label plus
        // 140 px of room for the chip. The email label is counted even while hidden, so toggling
        // sign-in does not resize the panel.
        var contentW = Fonts.textWidth(titleFont, title) + CloseButton.defaultSide() * 2f
        for (key in labels) {
            contentW = maxOf(contentW, Fonts.textWidth(rowFont, L10n.get(key)) + Fonts.px(140f))
        }
        // The slider counts as one of the rows: 3 means two toggles and the slider, and 5 adds the
        // email toggle and the digest control. With 3 rows the height is padY + headerH + 2 rowH +
        // sliderH + 2 gaps.
        val rows = if (emailVisible) 5 else 3
        val headerH = CloseButton.cornerInset() + CloseButton.defaultSide() + gap
        val desiredW = maxOf(Fonts.px(340f), contentW + padX * 2f)
        val desiredH = padY + headerH + rowH * (rows - 1) + sliderH + gap * (rows - 1)

        val avail = OverlayViewport.available(screenW, screenH)
        // Portrait allows 92% of the screen width and landscape 60%, so a 1000-wide landscape
        // screen offers 600 before maxPanelWidth.
        val maxW = OverlayViewport.maxPanelWidth((if (screenH > screenW) 0.92f else 0.6f) * screenW, avail, screenW, Fonts.px(24f))
        val (panelW, panelH) = OverlayViewport.clampSize(desiredW.coerceAtMost(maxW), desiredH, avail)
        val (left, bottom) = OverlayViewport.placeCentered(panelW, panelH, avail)
        panel = Rect(left, bottom, panelW, panelH)
        closeButton.layoutTopRight(left, bottom, panelW, panelH)

        val rowLeft = left + padX
        val rowW = panelW - padX * 2f
        // The cursor starts just below the header and walks down, subtracting each row's height
        // plus a gap.
        var top = bottom + panelH - headerH
        tileLabelsRow = Rect(rowLeft, top - rowH, rowW, rowH)
        top -= rowH + gap
        soundsRow = Rect(rowLeft, top - rowH, rowW, rowH)
        top -= rowH + gap
        volume.label = L10n.get("settings.volume")
        // Shows the slider's own value, which is the stored volume unless a drag is under way.
        volume.valueText = volume.value.toString()
        volume.layout(rowLeft, top - sliderH, rowW, sliderH)
        top -= sliderH + gap
        if (emailVisible) {
            emailRow = Rect(rowLeft, top - rowH, rowW, rowH)
            top -= rowH + gap
            digestTrack = Rect(rowLeft, top - rowH, rowW, rowH)
        } else {
            emailRow = null
            digestTrack = null
        }

        // Dims the whole screen to 45% black behind the panel.
        batch.setColor(0f, 0f, 0f, 0.45f)
        batch.draw(px, 0f, 0f, screenW, screenH)
        OverlayChrome.drawPanel(batch, px, left, bottom, panelW, panelH, Color(0.06f, 0.10f, 0.09f, 0.97f))
        // Centres the title's cap height on the close button's middle.
        val titleBaseline = closeButton.bottomY + closeButton.side * 0.5f + titleFont.capHeight * 0.5f
        Fonts.drawText(batch, titleFont, title, rowLeft, titleBaseline, Color.WHITE)
        closeButton.render(batch, px, pointerX, pointerY)

        drawToggle(batch, px, tileLabelsRow, L10n.get("settings.tile_labels"), showTileLabels, pointerX, pointerY)
        drawToggle(batch, px, soundsRow, L10n.get("settings.sounds"), soundsEnabled, pointerX, pointerY)
        // The slider is drawn muted while sounds are off.
        volume.render(batch, px, pointerWorldX = pointerX, pointerWorldY = pointerY, muted = !soundsEnabled)
        if (emailVisible) {
            drawToggle(batch, px, emailRow, L10n.get("settings.email_opt_in"), emailOptIn, pointerX, pointerY)
            drawDigest(batch, px, digestTrack, pointerX, pointerY)
        }
        // Resets the batch tint so later draws are not dimmed.
        batch.setColor(Color.WHITE)
    }

    private fun drawToggle(
        batch: SpriteBatch,
        px: Texture,
        row: Rect?,
        label: String,
        on: Boolean,
        pointerX: Float,
        pointerY: Float,
    ) {
        // A null row draws nothing.
        row ?: return
        val font = Fonts.button
        val hover = row.contains(pointerX, pointerY)
        OverlayChrome.drawPanel(
            batch, px, row.left, row.bottom, row.width, row.height,
            if (hover) Color(0.16f, 0.28f, 0.21f, 0.96f) else Color(0.10f, 0.16f, 0.13f, 0.92f),
            if (hover) Color(1f, 0.92f, 0.45f, 0.85f) else Color(0.75f, 0.85f, 0.7f, 0.4f),
            OverlayChrome.buttonRimPx(),
        )
        // Puts half the cap height above the row's middle so the text sits vertically centred.
        val baseline = row.bottom + row.height * 0.5f + font.capHeight * 0.5f
        Fonts.drawText(batch, font, label, row.left + Fonts.px(14f), baseline, Color(0.96f, 0.94f, 0.88f, 1f))
        // The state chip on the right: green when on, muted when off.
        val state = L10n.get(if (on) "settings.on" else "settings.off")
        val chipW = maxOf(Fonts.px(64f), Fonts.textWidth(font, state) + Fonts.px(20f))
        val chipH = row.height - Fonts.px(14f)
        // The chip is right-aligned with an 8 px inset, and its height leaves 7 px above and
        // below.
        val chipLeft = row.right - Fonts.px(8f) - chipW
        OverlayChrome.drawButton(
            batch, px, font, glyphs, state, chipLeft, row.bottom + Fonts.px(7f), chipW, chipH,
            if (on) Color(0.22f, 0.50f, 0.32f, 0.96f) else Color(0.16f, 0.14f, 0.13f, 0.94f),
            Color(0.75f, 0.85f, 0.7f, 0.5f),
            if (on) Color(1f, 0.96f, 0.82f, 1f) else Color(0.75f, 0.74f, 0.68f, 1f),
        )
    }

    private fun drawDigest(batch: SpriteBatch, px: Texture, track: Rect?, pointerX: Float, pointerY: Float) {
        track ?: return
        val font = Fonts.button
        OverlayChrome.drawPanel(
            batch, px, track.left, track.bottom, track.width, track.height,
            Color(0.10f, 0.16f, 0.13f, 0.92f), Color(0.75f, 0.85f, 0.7f, 0.4f), OverlayChrome.buttonRimPx(),
        )
        // The +/- buttons are squares as wide as the track is tall, one at each end. onPointerUp
        // splits on the track's centre instead, so a press on the middle text also steps.
        val stepW = track.height
        val step = NotificationPrefsScale.stepFor(digestHours)
        val minus = Rect(track.left, track.bottom, stepW, track.height)
        val plus = Rect(track.right - stepW, track.bottom, stepW, track.height)
        // At the ends of the scale a button is only greyed. A press there still reaches
        // onPointerUp, which clamps the step.
        drawStep(batch, px, minus, "-", step > 0, pointerX, pointerY)
        drawStep(batch, px, plus, "+", step < NotificationPrefsScale.MAX_STEP, pointerX, pointerY)
        val text = L10n.format("settings.digest_hours", digestHours)
        val textW = Fonts.textWidth(font, text)
        val baseline = track.bottom + track.height * 0.5f + font.capHeight * 0.5f
        Fonts.drawText(batch, font, text, track.centerX - textW * 0.5f, baseline, Color(0.96f, 0.94f, 0.88f, 1f))
    }

    private fun drawStep(batch: SpriteBatch, px: Texture, r: Rect, label: String, enabled: Boolean, pointerX: Float, pointerY: Float) {
        // A disabled button never shows hover.
        val hover = enabled && r.contains(pointerX, pointerY)
        OverlayChrome.drawButton(
            batch, px, Fonts.button, glyphs, label, r.left, r.bottom, r.width, r.height,
            if (hover) Color(0.22f, 0.38f, 0.28f, 0.96f) else Color(0.12f, 0.14f, 0.12f, 0.92f),
            if (hover) Color(1f, 0.92f, 0.45f, 0.95f) else Color(0.75f, 0.85f, 0.7f, 0.4f),
            if (enabled) Color(0.96f, 0.94f, 0.88f, 1f) else Color(0.55f, 0.56f, 0.5f, 1f),
        )
    }

    /** Test seam: seed the hit-testable geometry a render produces, without GL. */
    internal fun seedLayoutForTest(geometry: SettingsGeometry, digestIntervalHours: Int = digestHours) {
        panel = geometry.panel
        tileLabelsRow = geometry.tileLabelsRow
        soundsRow = geometry.soundsRow
        emailRow = geometry.emailRow
        digestTrack = geometry.digestTrack
        digestHours = digestIntervalHours
        // The slider and close button are laid out only when the geometry supplies them, otherwise
        // they keep their previous layout.
        geometry.volumeTrack?.let { volume.layout(it.left, it.bottom, it.width, it.height) }
        geometry.closeButton?.let { closeButton.layoutAt(it.left, it.bottom, it.width) }
        // Drops any press in progress so the test starts from an idle gesture.
        cancelGesture()
    }

    /**
     * Nothing is released here. The texture and fonts come from WhitePixel and Fonts.
     */
    override fun dispose() = Unit
}
