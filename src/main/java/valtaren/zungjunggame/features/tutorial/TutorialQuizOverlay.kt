/*
 * Turns quiz snapshots into a full-screen tutorial quiz view and turns pointer releases back into
 * proposed answers or actions. Clicks never change this overlay's own answer state: `onPointerUp`
 * returns a `PointerUpResult` carrying a new `QuizInteractionState` or answer, and the caller is
 * expected to feed the outcome back through `apply`. `apply` copies each snapshot into mirror
 * fields and advances the open fade. `render` lays out the screen and rebuilds the `hits` list
 * each frame, and pointer handling tests against the list from the most recent `render`, so a
 * frame must be drawn before clicks can land on controls.
 */
package valtaren.zungjunggame.features.tutorial

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.Disposable
import valtaren.zungjunggame.i18n.L10n
import valtaren.zungjunggame.input.InputProfile
import valtaren.zungjunggame.platform.UiCursor
import valtaren.zungjunggame.render.assets.TileAssets
import valtaren.zungjunggame.render.assets.WhitePixel
import valtaren.zungjunggame.render.fonts.Fonts
import valtaren.zungjunggame.render.reference.CatalogLinkPolicy
import valtaren.zungjunggame.render.richtext.RichDoc
import valtaren.zungjunggame.render.richtext.RichTextBlock
import valtaren.zungjunggame.render.tiles.TileDrawer
import valtaren.zungjunggame.tutorial.QuizAnswer
import valtaren.zungjunggame.tutorial.QuizAnswerReview
import valtaren.zungjunggame.tutorial.QuizInteractionState
import valtaren.zungjunggame.tutorial.QuizKind
import valtaren.zungjunggame.tutorial.QuizOptionMark
import valtaren.zungjunggame.tutorial.TutorialDiagram
import valtaren.zungjunggame.tutorial.TutorialStep
import valtaren.zungjunggame.tutorial.isCorrect
import valtaren.zungjunggame.tutorial.reviewFor
import valtaren.zungjunggame.ui.GestureSurface

/**
 * Tutorial quiz screen: full-screen table backdrop, title + prompt at the top,
 * answer options in the middle with room for optional diagrams, Confirm/Next + correct/incorrect after submit.
 * Prompt text may use catalog links via [valtaren.zungjunggame.render.richtext.RichTextBlock].
 */
class TutorialQuizOverlay : Disposable, GestureSurface<TutorialQuizOverlay.PointerUpResult> {

    /**
     * Each return from onPointerUp sets at most one action: a flag, a proposed attempt, an answer
     * or a link; an all-default instance means the release did nothing.
     */
    data class PointerUpResult(
        val selectionChanged: Boolean = false,
        val submit: Boolean = false,
        val next: Boolean = false,
        val tryAgain: Boolean = false,
        val back: Boolean = false,
        val linkHref: String? = null,
        val attempt: QuizInteractionState? = null,
        val answer: QuizAnswer? = null,
    )

    /**
     * Changed only by apply and hideInternal; every drawing and pointer path checks it first.
     */
    var visible: Boolean = false
        private set
    /** True when a previous screen can be shown via Back. */
    var offersBack: Boolean = false
        private set
    /**
     * Created together on first use by drawer(); dispose releases the assets but not the shared
     * white pixel texture.
     */
    private var tileDrawer: TileDrawer? = null
    private var tileAssets: TileAssets? = null
    private fun whitePixel(): Texture = WhitePixel.get()

    /** Lazily creates the tile drawer (and the tile assets it owns). */
    private fun drawer(): TileDrawer {
        // The cached drawer is reused; the assets are stored separately so dispose can release
        // them without going through the drawer.
        tileDrawer?.let { return it }
        val assets = TileAssets()
        tileAssets = assets
        val d = TileDrawer(assets)
        tileDrawer = d
        return d
    }

    /**
     * Fields from here to selectedForBin mirror the latest attempt and are overwritten on every
     * apply through presentAttempt.
     */
    private var quiz: TutorialStep.Quiz? = null
    private var titleKey: String = ""
    private var failVisible = false
    private var passed = false
    private var answerRevealed = false
    private var answerReview: QuizAnswerReview? = null

    /**
     * Linked collections keep insertion order; binByOption maps an option id to the id of the bin
     * it was assigned to.
     */
    private val selectedIds = linkedSetOf<String>()
    private val binByOption = linkedMapOf<String, String>()
    /**
     * Option tapped in a BinAssign quiz that is waiting for a bin tap; null when none is pending.
     */
    private var selectedForBin: String? = null

    private val glyphLayout = GlyphLayout()
    private val promptBlock = RichTextBlock()
    private var lastPromptMarkup: String? = null

    /**
     * Rebuilt from scratch on every render, so it only ever holds the controls of the last drawn
     * frame.
     */
    private val hits = ArrayList<QuizControlHit>(16)
    /**
     * Draw helpers call this once per control rectangle, so controls registered later sit later in
     * the list.
     */
    private val hitRegistrar = QuizHitRegistrar { kind, id, left, bottom, w, h ->
        hits.add(QuizControlHit(kind, id, left, bottom, w, h))
    }

    private fun hitsControl(worldX: Float, worldY: Float): Boolean {
        if (!visible || quiz == null) return false
        for (i in hits.indices.reversed()) {
            if (hits[i].contains(worldX, worldY)) return true
        }
        // Prompt links only count once they are live.
        return linksLive() && promptBlock.linkAt(worldX, worldY) != null
    }

    /** Hit-test link spans in the prompt block. */
    private fun linkAt(worldX: Float, worldY: Float): String? =
        if (visible && linksLive()) promptBlock.linkAt(worldX, worldY) else null

    /** Links are live once the open animation fully lands (alpha reaches 1 at `enterElapsedSec >= enterDurationSec`). */
    private fun linksLive(): Boolean = enterElapsedSec >= enterDurationSec

    /**
     * Claims the press only over a registered control or a live prompt link; presses on the
     * backdrop return false.
     */
    override fun onPointerDown(x: Float, y: Float): Boolean = hitsControl(x, y)

    /** True while the open fade still needs frames. */
    fun needsFrames(): Boolean = visible && enterElapsedSec < enterDurationSec

    /** Apply one quiz snapshot (content + interaction flags). Hides when the snapshot is invisible or has no quiz. */
    fun apply(values: TutorialQuizSnapshot, dtSec: Float) {
        val q = values.quiz
        // Hides only when currently visible, so a run of invisible snapshots is a no-op after the
        // first.
        if (!values.visible || q == null) {
            if (visible) hideInternal()
            return
        }
        quiz = q
        titleKey = values.titleKey
        offersBack = values.offersBack
        // Only a content change or a fresh open touches the open animation.
        if (values.contentKey != appliedContentKey || !visible) {
            appliedContentKey = values.contentKey
            if (!visible) {
                // Opening on an untouched attempt fades in; otherwise show at full alpha.
                enterElapsedSec = if (isFresh(values.attempt)) 0f else enterDurationSec
            }
        }
        // Runs on every apply, even when the content key is unchanged, so the mirror always tracks
        // the caller's attempt.
        presentAttempt(q, values.attempt)
        visible = true
        // Advances the fade by the frame time and clamps at the duration; a fresh open starts at
        // 0, so after a 0.016 s frame the value is 0.016, and it stops at 0.24.
        if (dtSec > 0f && enterElapsedSec < enterDurationSec) {
            enterElapsedSec = (enterElapsedSec + dtSec).coerceAtMost(enterDurationSec)
        }
    }

    /**
     * Replaces the mirrored answer, the pending bin option and the result flags, then asks the
     * quiz for a review of this attempt.
     */
    private fun presentAttempt(q: TutorialStep.Quiz, a: QuizInteractionState) {
        applyAnswerPayload(a.answer)
        selectedForBin = a.selectedForBinId
        passed = a.passed
        answerRevealed = a.answerRevealed
        failVisible = a.failVisible
        answerReview = q.reviewFor(a)
    }

    /** True when the attempt has no answer, selection or result yet. */
    private fun isFresh(a: QuizInteractionState): Boolean =
        a.answer.selectedIds.isEmpty() && a.answer.binByOptionId.isEmpty() &&
            a.selectedForBinId == null && !a.answerRevealed && !a.passed && !a.failVisible
    /** Content key of the step currently shown. */
    private var appliedContentKey: String? = null
    /** Time since the quiz screen opened; drives open-only alpha fade (0→1). */
    private var enterElapsedSec = 1f
    /**
     * Fade length in seconds; the initial elapsed value of 1f already exceeds it, so nothing fades
     * unless apply resets the counter to 0.
     */
    private val enterDurationSec = 0.24f

    /**
     * Ease-out cubic, 1 - (1 - u)^3, so the fade moves fast at first and settles at the end; at
     * 0.12 s, u is 0.5 and the alpha is 1 - 0.125 = 0.875.
     */
    private fun contentAlpha(): Float {
        if (enterElapsedSec >= enterDurationSec) return 1f
        val u = (enterElapsedSec / enterDurationSec).coerceIn(0f, 1f)
        val inv = 1f - u
        return 1f - inv * inv * inv
    }

    /**
     * These overrides forward unchanged to the GestureSurface defaults.
     */
    override fun cancelGesture(): Unit = super.cancelGesture()
    override fun scrollCoasting(): Boolean = super.scrollCoasting()
    override fun scrollOffset(): Float? = super.scrollOffset()
    override fun pressVerdict(): PointerUpResult? = super.pressVerdict()
    override fun onPointerDrag(x: Float, y: Float): PointerUpResult? = super.onPointerDrag(x, y)
    override fun onScroll(amountY: Float, x: Float, y: Float): Boolean =
        super<GestureSurface>.onScroll(amountY, x, y)
    override fun onScroll(amountY: Float, x: Float, y: Float, amountX: Float): Boolean =
        super<GestureSurface>.onScroll(amountY, x, y, amountX)

    /**
     * Resets every mirror field. Clearing appliedContentKey and lastPromptMarkup makes the next
     * apply count as new content and forces the prompt markup to be parsed again.
     */
    private fun hideInternal() {
        visible = false
        quiz = null
        titleKey = ""
        offersBack = false
        failVisible = false
        passed = false
        answerReview = null
        selectedIds.clear()
        binByOption.clear()
        selectedForBin = null
        answerRevealed = false
        hits.clear()
        enterElapsedSec = 1f
        appliedContentKey = null
        lastPromptMarkup = null
        promptBlock.setDoc(RichDoc(emptyList()))
    }

    /**
     * Replaces rather than merges, so entries from an earlier attempt cannot linger.
     */
    private fun applyAnswerPayload(answer: QuizAnswer) {
        selectedIds.clear()
        selectedIds.addAll(answer.selectedIds)
        binByOption.clear()
        binByOption.putAll(answer.binByOptionId)
    }

    /**
     * Builds the answer for the quiz kind: BinAssign ignores selectedIds, the other kinds ignore
     * bins, and with no quiz the result is an empty QuizAnswer.
     */
    private fun currentAnswer(): QuizAnswer {
        val q = quiz ?: return QuizAnswer()
        return when (q.kind) {
            QuizKind.MultiChoice, QuizKind.TileSelect -> QuizAnswer(selectedIds = selectedIds.toSet())
            QuizKind.BinAssign -> QuizAnswer(binByOptionId = binByOption.toMap())
        }
    }

    override fun onPointerUp(x: Float, y: Float): PointerUpResult {
        if (!visible) return PointerUpResult()
        val q = quiz ?: return PointerUpResult()
        // Scans newest registrations first, so where controls overlap, the one drawn last wins.
        for (i in hits.indices.reversed()) {
            val h = hits[i]
            if (!h.contains(x, y)) continue
            when (h.kind) {
                QuizControlKind.Confirm -> return PointerUpResult(submit = true, answer = currentAnswer())
                QuizControlKind.Next -> return PointerUpResult(next = true)
                QuizControlKind.TryAgain -> return PointerUpResult(tryAgain = true)
                QuizControlKind.Back -> return PointerUpResult(back = true)
                QuizControlKind.Option -> {
                    // Options are locked once the quiz has passed or the answer has been revealed.
                    if (passed || answerRevealed) return PointerUpResult()
                    when (q.kind) {
                        // A MultiChoice tap submits straight away with that single id, which is
                        // why render never shows Confirm for this kind.
                        QuizKind.MultiChoice -> return PointerUpResult(
                            submit = true,
                            answer = QuizAnswer(selectedIds = setOf(h.id)),
                        )
                        // Toggles on a copy: add returns false when the id is already present, and
                        // the id is then removed. With {a,b} selected, tapping b gives {a} and
                        // tapping c gives {a,b,c}.
                        QuizKind.TileSelect -> {
                            val newIds = linkedSetOf<String>()
                            newIds.addAll(selectedIds)
                            if (!newIds.add(h.id)) newIds.remove(h.id)
                            return PointerUpResult(
                                selectionChanged = true,
                                attempt = QuizInteractionState(answer = QuizAnswer(selectedIds = newIds)),
                            )
                        }
                        // Tapping an option only marks it as pending for a bin; the existing
                        // assignments are carried over unchanged.
                        QuizKind.BinAssign -> {
                            return PointerUpResult(
                                selectionChanged = true,
                                attempt = QuizInteractionState(
                                    answer = QuizAnswer(binByOptionId = binByOption.toMap()),
                                    selectedForBinId = h.id,
                                ),
                            )
                        }
                    }
                }
                // Assigns the pending option to the tapped bin. A map key holds one bin, so
                // assigning again moves the option: with o1 pending and {o1:b1}, tapping b2 gives
                // {o1:b2}. The pending option stays set in the proposed state.
                QuizControlKind.Bin -> {
                    if (passed || answerRevealed) return PointerUpResult()
                    if (q.kind != QuizKind.BinAssign) return PointerUpResult()
                    // A bin tap with no pending option does nothing.
                    val opt = selectedForBin ?: return PointerUpResult()
                    val nb = LinkedHashMap(binByOption)
                    nb[opt] = h.id
                    return PointerUpResult(
                        selectionChanged = true,
                        attempt = QuizInteractionState(
                            answer = QuizAnswer(binByOptionId = nb),
                            selectedForBinId = selectedForBin,
                        ),
                    )
                }
            }
        }
        // Reached only when no control was hit; the link is null until the open fade has finished.
        return PointerUpResult(linkHref = linkAt(x, y))
    }

    /**
     * Lays out the title and prompt from the top down, and the dock, status band and bin row from
     * the bottom up; the options fill the band left between them. Every control drawn re-registers
     * its hit rectangle.
     */
    fun render(
        batch: SpriteBatch,
        screenW: Float,
        screenH: Float,
        pointerWorldX: Float = Float.NaN,
        pointerWorldY: Float = Float.NaN,
    ) {
        if (!visible) return
        val q = quiz ?: return
        Fonts.ensureCreated()
        hits.clear()
        val px = whitePixel()
        // Touch input gets tighter padding and taller buttons further down.
        val touch = InputProfile.detect() == InputProfile.Touch
        val alpha = contentAlpha()
        drawFeltBackground(batch, px, screenW, screenH)

        val titleFont = Fonts.labelActive
        val bodyFont = Fonts.button
        val padX = Fonts.px(if (touch) 18f else 28f)
        val padY = Fonts.px(if (touch) 12f else 18f)
        val gap = Fonts.px(12f)
        // The gap is the larger of a fixed scaled size and 55% of the title line height, so large
        // title fonts still get room.
        val titlePromptGap = maxOf(Fonts.px(if (touch) 20f else 24f), titleFont.lineHeight * 0.55f)
        val contentW = screenW - 2f * padX
        val portrait = screenH > screenW

        // 1) Resolve texts and which bottom dock applies.
        val title = if (titleKey.isEmpty()) "" else L10n.get(titleKey)
        val prompt = L10n.get(q.promptKey)
        val review = answerReview
        // Counts as correct when the review reports a full match, or when the quiz has passed and
        // the mirrored answer checks out.
        val correct = review?.fullyCorrect == true || (passed && isCorrect(q, currentAnswer()))
        val statusText = when {
            passed && correct -> L10n.get("tutorial.quiz.correct")
            passed && !correct -> L10n.get("tutorial.quiz.incorrect")
            failVisible -> L10n.get("tutorial.quiz.incorrect")
            else -> ""
        }
        val statusOk = passed && correct
        val confirmLabel = L10n.get(q.confirmKey)
        val nextLabel = L10n.get(q.nextKey)
        val tryAgainLabel = L10n.get(q.tryAgainKey)
        val backLabel = if (offersBack) L10n.get("tutorial.back") else ""
        // MultiChoice never shows Confirm, because tapping an option already submits.
        val showConfirm = !passed && q.kind != QuizKind.MultiChoice
        val showPostPassDock = passed
        // A dock with Back alone appears only when neither of the other docks applies.
        val showBackOnlyDock = offersBack && !showConfirm && !showPostPassDock
        val binHint = if (q.kind == QuizKind.BinAssign && !answerRevealed && !passed) {
            L10n.get("tutorial.quiz.bin_hint")
        } else {
            ""
        }

        // Paint title + prompt from the top; returns the y where the play area starts below them.
        val playTop = drawTitlePrompt(
            batch, titleFont, bodyFont, title, prompt, binHint,
            padX, contentW, screenH, padY, gap, titlePromptGap, alpha, pointerWorldX, pointerWorldY,
        )
        batch.setColor(1f, 1f, 1f, alpha)

        // 2) Bottom-up: action dock, then status band, then bin row.
        //    Post-pass shows Back + Try again + Next.
        val btnH = maxOf(Fonts.px(if (touch) 52f else 46f), bodyFont.lineHeight + Fonts.px(20f))
        val hasAnyBottomRow = showPostPassDock || showConfirm || showBackOnlyDock
        val confirmDockH = if (hasAnyBottomRow) btnH else 0f
        val showStatusBand = hasAnyBottomRow || statusText.isNotEmpty()

        val anchorY = drawStatusBand(
            batch, bodyFont, padX, contentW, padY, confirmDockH, gap,
            showStatusBand, statusText, statusOk, alpha,
        )

        // The bin row appears only for a BinAssign quiz that has bins and has not passed yet.
        val binH = if (q.kind == QuizKind.BinAssign && q.bins.isNotEmpty() && !passed) btnH else 0f
        val binY = if (binH > 0f) anchorY + gap else anchorY
        val optionsBottom = if (binH > 0f) (binY + binH + gap) else binY
        val optionsTop = playTop
        // Floored at 80 scaled pixels, so a tall prompt can push this region down into the lower
        // bands instead of making the height negative.
        val availH = (optionsTop - optionsBottom).coerceAtLeast(Fonts.px(80f))

        // 3) The diagram (if any) is drawn between the prompt and the options; subtract its height
        //    from the options region up front so diagram + options can't collide.
        val diagram = q.diagram
        val diagramH = diagramHeight(diagram, availH, portrait)
        val diagramW = minOf(contentW, Fonts.px(if (portrait) 360f else 480f))
        if (diagramH > 0f) {
            // Centres the diagram horizontally and hangs it from the bottom of the prompt.
            val dx = padX + (contentW - diagramW) * 0.5f
            val dy = optionsTop - diagramH
            QuizTableDiagrams.draw(batch, px, diagram, dx, dy, diagramW, diagramH, q.spotlight)
        }

        val optsAreaTop = if (diagramH > 0f) (optionsTop - diagramH - gap) else optionsTop
        // Floored at 64 scaled pixels, for the same reason as the floor on availH.
        val optsAreaH = (optsAreaTop - optionsBottom).coerceAtLeast(Fonts.px(64f))
        // Options own the centre band; they route into their own draw helper to keep this method
        // readable.
        QuizOptionPresenter.draw(
            batch, px, drawer(), q, padX, optionsBottom, contentW, optsAreaH, touch,
            pointerWorldX, pointerWorldY, selectedIds, selectedForBin, binByOption,
            /*optionMarkSupplier*/ { optId -> optionMark(optId) },
            hitRegistrar,
        )

        if (binH > 0f) {
            QuizBinBar.draw(
                batch, px, q.bins, padX, binY, contentW, btnH,
                pointerWorldX, pointerWorldY, hitRegistrar,
            )
        }

        if (confirmDockH > 0f) {
            when {
                showPostPassDock -> QuizActionDock.drawPostPass(
                    batch, px, padX, contentW, padY, btnH, backLabel, tryAgainLabel, nextLabel,
                    pointerWorldX, pointerWorldY, hitRegistrar,
                )
                showConfirm -> QuizActionDock.drawConfirm(
                    batch, px, padX, contentW, padY, btnH, backLabel, confirmLabel,
                    pointerWorldX, pointerWorldY, hitRegistrar,
                )
                else -> QuizActionDock.drawBackOnly(
                    batch, px, padX, contentW, padY, btnH, backLabel, pointerWorldX, pointerWorldY,
                    hitRegistrar,
                )
            }
        }
        batch.setColor(Color.WHITE)
        // Uses the hit rectangles registered in this frame, so the cursor agrees with what was
        // just drawn.
        updateDesktopCursor(pointerWorldX, pointerWorldY)
    }

    private fun updateDesktopCursor(pointerWorldX: Float, pointerWorldY: Float) {
        // Runs only on input profiles that use hover; a NaN pointer falls back to the arrow
        // cursor.
        if (!InputProfile.detect().usesHover) return
        if (pointerWorldX.isNaN() || pointerWorldY.isNaN()) {
            UiCursor.arrow()
            return
        }
        if (hitsControl(pointerWorldX, pointerWorldY)) UiCursor.hand() else UiCursor.arrow()
    }

    /**
     * Fills the screen, then lays a darker panel inset by 4% of the short side at 35% alpha; a
     * 1280x720 screen gets an inset of 28.8.
     */
    private fun drawFeltBackground(batch: SpriteBatch, px: Texture, screenW: Float, screenH: Float) {
        batch.setColor(QuizPalette.felt)
        batch.draw(px, 0f, 0f, screenW, screenH)
        batch.setColor(QuizPalette.feltDark.r, QuizPalette.feltDark.g, QuizPalette.feltDark.b, 0.35f)
        val inset = minOf(screenW, screenH) * 0.04f
        batch.draw(px, inset, inset, screenW - 2f * inset, screenH - 2f * inset)
        batch.setColor(Color.WHITE)
    }

    /**
     * Draw the title and the prompt body in the top band. Returns the y where the *play* area
     * (between the prompt and the status/button bands below) begins, so downstream layout doesn't
     * collide with the prompt. The prompt is rich text: catalog links are navigable
     * once links are live (see [RichTextBlock]).
     */
    @Suppress("LongParameterList")
    private fun drawTitlePrompt(
        batch: SpriteBatch, titleFont: BitmapFont, bodyFont: BitmapFont,
        title: String, prompt: String, binHint: String,
        contentLeft: Float, contentW: Float, screenH: Float,
        padY: Float, gap: Float, titlePromptGap: Float, alpha: Float,
        pointerWorldX: Float = Float.NaN,
        pointerWorldY: Float = Float.NaN,
    ): Float {
        // Measures with the same width, alignment and wrapping that the draw call uses, so the
        // height matches what is drawn.
        glyphLayout.setText(titleFont, title, Color.WHITE, contentW, Align.center, true)
        val titleH = glyphLayout.height
        val titleTopY = screenH - padY
        // The font is tinted for this draw and set back to white after it, so the shared font is
        // not left tinted for other callers.
        titleFont.setColor(Color(QuizPalette.gold.r, QuizPalette.gold.g, QuizPalette.gold.b, alpha))
        titleFont.draw(batch, title, contentLeft, titleTopY, contentW, Align.center, true)
        titleFont.setColor(Color.WHITE)

        // Rich prompt (drawn below the title band).
        ensurePromptMarkup(prompt)
        // The prompt is measured before it is drawn so the cursor below it can be placed.
        val promptH = promptBlock.measure(contentW)
        val promptTopY = titleTopY - titleH - titlePromptGap
        promptBlock.draw(
            batch, contentLeft, promptTopY, contentW,
            alpha = alpha, pointerWorldX = pointerWorldX, pointerWorldY = pointerWorldY,
        )

        // yCursor walks down from the prompt; the optional bin hint takes space only when it is
        // not empty.
        var yCursor = promptTopY - promptH - gap
        if (binHint.isNotEmpty()) {
            glyphLayout.setText(bodyFont, binHint, Color.WHITE, contentW, Align.center, true)
            val binHintH = glyphLayout.height
            bodyFont.setColor(Color(0.8f, 0.9f, 0.78f, alpha))
            bodyFont.draw(batch, binHint, contentLeft, yCursor, contentW, Align.center, true)
            bodyFont.setColor(Color.WHITE)
            yCursor -= binHintH + gap
        }
        return yCursor
    }

    /**
     * Rebuilds the prompt document only when the localized text changes, so parsing and link
     * stripping run once per text. Hrefs that the catalog policy removes are logged with their
     * reason.
     */
    private fun ensurePromptMarkup(prompt: String) {
        if (prompt == lastPromptMarkup) return
        lastPromptMarkup = prompt
        if (prompt.isEmpty()) {
            promptBlock.setDoc(RichDoc(emptyList()))
        } else {
            promptBlock.setMarkup(prompt) { doc ->
                CatalogLinkPolicy.stripNonCatalogLinks(doc) { href, reason ->
                    Gdx.app.log("tutorial", "strip href $reason=$href")
                }
            }
        }
    }

    /**
     * Draw the status line and return the top of the dock + status stack. Layout keeps status above
     * Confirm/Next; the bin row sits above this stack when bins apply.
     */
    @Suppress("LongParameterList")
    private fun drawStatusBand(
        batch: SpriteBatch, bodyFont: BitmapFont,
        contentLeft: Float, contentW: Float, padY: Float,
        confirmDockH: Float, gap: Float,
        showStatusBand: Boolean, statusText: String, statusOk: Boolean, alpha: Float,
    ): Float {
        // Status band must be tall enough for either green or red wrapped text. Confirm/Next dock sits
        // below this band in bottom-up layout.
        glyphLayout.setText(bodyFont, L10n.get("tutorial.quiz.correct"), Color.WHITE, contentW, Align.center, true)
        // Both outcome strings are measured, so the band keeps the same height whether it shows
        // correct or incorrect.
        val okStatusH = glyphLayout.height
        glyphLayout.setText(bodyFont, L10n.get("tutorial.quiz.incorrect"), Color.WHITE, contentW, Align.center, true)
        val failStatusH = glyphLayout.height
        val statusLineH = maxOf(bodyFont.lineHeight, okStatusH, failStatusH)
        // Starts at the top of the dock; the band stacks one gap above it.
        var result = padY + confirmDockH
        if (showStatusBand) {
            val statusBandY = result + gap
            // Status text centred in the band.
            if (statusText.isNotEmpty()) {
                glyphLayout.setText(bodyFont, statusText, Color.WHITE, contentW, Align.center, true)
                val h = glyphLayout.height
                // Vertically centres the wrapped text in the band; with statusLineH 40 and h 24,
                // the top is 32 above the band bottom, leaving 8 below the text.
                val baselineTopY = statusBandY + (statusLineH + h) * 0.5f
                bodyFont.setColor(
                    if (statusOk) Color(QuizPalette.correctGreen.r, QuizPalette.correctGreen.g,
                        QuizPalette.correctGreen.b, alpha)
                    else Color(QuizPalette.failRed.r, QuizPalette.failRed.g,
                        QuizPalette.failRed.b, alpha),
                )
                bodyFont.draw(batch, statusText, contentLeft, baselineTopY, contentW, Align.center, true)
                bodyFont.setColor(Color.WHITE)
            }
            // With no band, the return value stays at the top of the dock, so the bins and options
            // sit directly on it.
            result = statusBandY + statusLineH
        }
        return result
    }

    /** Height reserved for [diagram] within the play band; 0 for diagrams that take no space here. */
    private fun diagramHeight(diagram: TutorialDiagram, availH: Float, portrait: Boolean): Float {
        // Diagrams drawn in this band take a share of the available height, capped at a scaled
        // size; TableOverview in portrait with availH 300 takes min(144, px(200)). The remaining
        // kinds reserve nothing here.
        return when (diagram) {
            TutorialDiagram.None -> 0f
            TutorialDiagram.TableOverview, TutorialDiagram.SeatsTurns ->
                minOf(availH * 0.48f, Fonts.px(if (portrait) 200f else 180f))
            TutorialDiagram.WallDead -> minOf(
                availH * 0.32f,
                Fonts.px(if (portrait) 100f else 88f),
            )
            TutorialDiagram.ThreeSuits, TutorialDiagram.Honors,
            TutorialDiagram.TileTypes, TutorialDiagram.SequenceExample, TutorialDiagram.NotASequenceRun,
            TutorialDiagram.WallBuild, TutorialDiagram.RegularHand, TutorialDiagram.SetKinds,
            TutorialDiagram.KongAsTriplet, TutorialDiagram.SeatWinds,
            TutorialDiagram.TileTags -> 0f
        }
    }

    /**
     * Marks appear only after a pass or a visible failure, so options stay unmarked while the
     * player is still answering.
     */
    private fun optionMark(optionId: String): QuizOptionMark? {
        if (!passed && !failVisible) return null
        return answerReview?.markOf(optionId)
    }

    /**
     * Drops the drawer, disposes the tile assets it was built on and the prompt block, and clears
     * the cached markup.
     */
    override fun dispose() {
        tileDrawer = null
        tileAssets?.dispose()
        tileAssets = null
        promptBlock.dispose()
        lastPromptMarkup = null
    }

}
