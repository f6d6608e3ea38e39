/*
 * Holds one slide scene and moves it through a phase machine driven by frame time: Hidden, then
 * Entering, then Idle, then Exiting, then back to Hidden. `show` builds the enter, exit and
 * ambient effect lists from a presentation, chooses which channels carry over unchanged from the
 * previous scene, and sets the timeline lengths. `requestAdvance` trims the exit for the next
 * scene and starts it. `update` advances the clocks, and every state change resamples the effects
 * through `rebuildFrame` into `cachedFrame`, which `frame()` returns. Channels in `heldChannels`
 * are pinned to settled values in every sampled frame, and `onExitComplete` runs at most once per
 * `show`, after the phase is Hidden.
 */
package valtaren.zungjunggame.tutorial.slide

import kotlin.math.PI
import kotlin.math.sin

/**
 * Drives a slide through enter, idle and exit timelines and samples the current [SlideFrame].
 */
class SlidePresenter {

    /**
     * Hidden holds before any `show`, after `hide`, and after an exit finishes; only `hide` also
     * clears `scene`.
     */
    enum class Phase {
        Hidden,
        Entering,
        /** Settled; ambient (Pulse) effects may be playing. */
        Idle,
        Exiting,
    }

    var phase: Phase = Phase.Hidden
        private set

    var scene: SlideScene? = null
        private set

    /** True while enter/exit/ambient should drive per-frame redraw. */
    fun needsFrames(): Boolean = when (phase) {
        Phase.Entering, Phase.Exiting -> true
        // While Idle without ambient effects, the frame is sampled at the fixed end of the enter
        // timeline, so it cannot change between updates.
        Phase.Idle -> ambientEffects.isNotEmpty()
        Phase.Hidden -> false
    }

    /**
     * Seconds into the current enter or exit timeline. Idle frames sample the enter timeline at
     * `enterDuration`, not at this value.
     */
    private var phaseElapsed = 0f
    /**
     * Separate clock for Pulse effects, reset to zero each time the phase becomes Idle, so the
     * pulse restarts from zero on settling.
     */
    private var ambientElapsed = 0f
    private var enterDuration = 0f
    private var exitDuration = 0f
    /**
     * Cleared before it is invoked (see `beginExit` and `settleExit`), so one `show` fires it at
     * most once.
     */
    private var onExitComplete: (() -> Unit)? = null

    /** Effects that play on enter (Pop / Fade / StaggerItems / DimExceptFocus / SlideOffset). */
    private var enterEffects: List<SlideEffect> = emptyList()
    /**
     * Starts as the composed exit list; `prepareContinuityExit` may replace it with a copy that
     * has the held channels removed.
     */
    private var exitEffects: List<SlideEffect> = emptyList()
    private var ambientEffects: List<SlideEffect> = emptyList()

    /**
     * Channels that carry over from the previous scene — stay settled (alpha 1, no offset).
     */
    private var heldChannels: Set<SlideChannel> = emptySet()

    /**
     * Show a new scene. If [settleImmediately], skip the enter timeline.
     */
    fun show(
        scene: SlideScene,
        presentation: SlidePresentation = SlidePresentation.None,
        /** Outgoing scene, used for continuity with the new one. */
        previous: SlideScene? = null,
        onExitComplete: (() -> Unit)? = null,
        settleImmediately: Boolean = false,
    ) {
        this.scene = scene
        this.onExitComplete = onExitComplete

        val composed = SlideStyles.compose(presentation)
        // Continuity needs a previous scene, the presentation's opt-in, and both scenes resolving
        // to the same non-null continuity key.
        val continuous = previous != null &&
            presentation.preserveContinuity &&
            sameContinuity(previous, scene)
        // A matching title is held even without a shared continuity key. A shared key also holds
        // Diagram and DiagramItems. Example: same key but different titles gives {Diagram,
        // DiagramItems}.
        heldChannels = when {
            previous == null || !presentation.preserveContinuity -> emptySet()
            else -> buildSet {
                if (previous.titleKey == scene.titleKey) add(SlideChannel.Title)
                if (continuous) {
                    addAll(continuityHeldChannels(previous, scene))
                }
            }
        }

        // `filterEnterForContinuity` reads `heldChannels` when it filters SlideOffset, so
        // `heldChannels` must be assigned first.
        enterEffects = if (previous != null && continuous) {
            filterEnterForContinuity(composed.enter, previous, scene)
        } else {
            composed.enter
        }
        // Exit effects are stripped of held channels only once the next scene is known, in
        // `prepareContinuityExit`.
        exitEffects = composed.exit
        ambientEffects = composed.ambient
        // Each duration is the latest end time among its effects; `exitDuration` is recomputed
        // when the exit list is stripped.
        enterDuration = maxTimelineDuration(enterEffects)
        exitDuration = maxTimelineDuration(exitEffects)
        phaseElapsed = 0f
        ambientElapsed = 0f

        // Skipping the enter and having a zero-length enter both land in Idle, so no Entering
        // frames are produced.
        phase = when {
            settleImmediately -> Phase.Idle
            enterDuration <= 0f -> Phase.Idle
            else -> Phase.Entering
        }
        // Records the appear timeline as finished, matching the settled sample that Idle frames
        // use.
        if (phase == Phase.Idle && enterEffects.isNotEmpty()) {
            // Jump appear timeline to settled.
            phaseElapsed = enterDuration
        }
        // Samples right away, so `frame()` shows the new scene before the first `update`.
        rebuildFrame()
    }

    fun hide() {
        // Drops the pending exit callback without calling it and returns every clock and list to
        // its empty default.
        phase = Phase.Hidden
        scene = null
        enterEffects = emptyList()
        exitEffects = emptyList()
        ambientEffects = emptyList()
        heldChannels = emptySet()
        phaseElapsed = 0f
        ambientElapsed = 0f
        enterDuration = 0f
        exitDuration = 0f
        onExitComplete = null
        cachedFrame = SlideFrame.SETTLED
    }

    /**
     * Entering settles first, then exits.
     * Idle (or Entering that just settled) runs Exiting → [onExitComplete].
     *
     * @param nextScene the scene that follows, if known.
     * @param nextPreserveContinuity pass [SlidePresentation.preserveContinuity] of the next step.
     */
    fun requestAdvance(
        nextScene: SlideScene? = null,
        nextPreserveContinuity: Boolean = true,
    ): AdvanceResult = when (phase) {
        // Hidden ignores the request, and Exiting does not restart; both return without touching
        // state.
        Phase.Hidden -> AdvanceResult.Ignored
        Phase.Exiting -> AdvanceResult.AlreadyExiting
        // Entering is settled first, so the exit starts from the settled frame rather than from a
        // partial enter.
        Phase.Entering -> {
            settleEnter()
            prepareContinuityExit(nextScene, nextPreserveContinuity)
            beginExit()
        }
        Phase.Idle -> {
            prepareContinuityExit(nextScene, nextPreserveContinuity)
            beginExit()
        }
    }

    /**
     * Before Exiting: hold preserved layers and drop them from the remaining exit effects.
     */
    private fun prepareContinuityExit(next: SlideScene?, preserve: Boolean) {
        // Channels held from the previous scene are released; only those the next scene keeps stay held.
        heldChannels = emptySet()
        // Clearing first means channels held over from the previous scene animate out, unless the
        // next scene keeps them. The early returns keep the full exit list.
        val current = scene ?: return
        if (next == null || !preserve) return
        val held = buildSet {
            // A shared continuity key already adds Title when the titles match, so the title-only
            // branch applies only across different keys.
            if (sameContinuity(current, next)) {
                addAll(continuityHeldChannels(current, next))
            } else if (current.titleKey == next.titleKey) {
                add(SlideChannel.Title)
            }
        }
        if (held.isEmpty()) return
        // Only the channels the next scene keeps are held during the exit.
        heldChannels = held
        // `stripHeldFromExit` reads `heldChannels`, which is why it is assigned just above.
        exitEffects = exitEffects.mapNotNull { stripHeldFromExit(it) }
        // Stripping can remove every timed effect, so the duration may fall to zero; `beginExit`
        // then finishes the exit at once.
        exitDuration = maxTimelineDuration(exitEffects)
    }

    /** Channels to freeze on screen when both slides share a continuity key. */
    private fun continuityHeldChannels(from: SlideScene, to: SlideScene): Set<SlideChannel> = buildSet {
        // Diagram and its items are always kept together; Title is added only when both title keys
        // match.
        add(SlideChannel.Diagram)
        add(SlideChannel.DiagramItems)
        if (from.titleKey == to.titleKey) add(SlideChannel.Title)
    }

    /**
     * Reverse an in-flight advance back to Idle before exit finishes.
     * Restores the settled enter frame.
     */
    fun abortLeave() {
        // Only an exit can be reversed. The held set and the stripped exit list from
        // `prepareContinuityExit` stay as they are.
        if (phase != Phase.Exiting) return
        phase = Phase.Idle
        // The value is the settled enter time, matching the sample that the Idle frame uses.
        phaseElapsed = enterDuration
        rebuildFrame()
    }

    /** Complete enter/exit immediately. Finishing an exit fires [onExitComplete]. */
    fun settle() {
        when (phase) {
            // These phases have no timeline to finish, so the call does nothing and no callback
            // fires.
            Phase.Hidden, Phase.Idle -> return
            Phase.Entering -> settleEnter()
            Phase.Exiting -> settleExit()
        }
    }

    fun update(dtSec: Float) {
        // Negative steps are ignored. A zero step still resamples during Entering and Exiting.
        if (dtSec < 0f) return
        when (phase) {
            Phase.Hidden -> return
            Phase.Entering -> {
                phaseElapsed += dtSec
                // Clamps overshoot to the end. Example: enterDuration 0.5, elapsed 0.45, dt 0.1
                // gives 0.55, which is clamped to 0.5, and the phase switches to Idle.
                if (phaseElapsed >= enterDuration) {
                    phaseElapsed = enterDuration
                    phase = Phase.Idle
                    ambientElapsed = 0f
                }
                rebuildFrame()
            }
            Phase.Exiting -> {
                phaseElapsed += dtSec
                // Reaching the end goes through `settleExit`, which samples the last exit frame
                // and fires the callback.
                if (phaseElapsed >= exitDuration) {
                    settleExit()
                } else {
                    rebuildFrame()
                }
            }
            Phase.Idle -> {
                // Without ambient effects the Idle frame stays fixed, so there is no need to
                // resample.
                if (ambientEffects.isNotEmpty()) {
                    ambientElapsed += dtSec
                    rebuildFrame()
                }
            }
        }
    }

    /**
     * Returns the last sampled frame without computing anything; only state changes resample.
     */
    fun frame(): SlideFrame = cachedFrame

    private var cachedFrame: SlideFrame = SlideFrame.SETTLED

    private fun settleEnter() {
        phaseElapsed = enterDuration
        phase = Phase.Idle
        ambientElapsed = 0f
        rebuildFrame()
    }

    private fun beginExit(): AdvanceResult {
        // With no exit effects at all, the exit is skipped: the phase goes straight to Hidden with
        // the settled frame and is never sampled.
        if (exitDuration <= 0f && exitEffects.isEmpty()) {
            val cb = onExitComplete
            onExitComplete = null
            phase = Phase.Hidden
            cachedFrame = SlideFrame.SETTLED
            // Fire after committing hidden state.
            cb?.invoke()
            return AdvanceResult.StartedExit
        }
        phase = Phase.Exiting
        phaseElapsed = 0f
        rebuildFrame()
        // Instant exit when no timeline.
        if (exitDuration <= 0f) settleExit()
        return AdvanceResult.StartedExit
    }

    /**
     * The final exit sample is taken while the phase is still Exiting, so `cachedFrame` keeps that
     * end state after the phase turns Hidden.
     */
    private fun settleExit() {
        phaseElapsed = exitDuration
        rebuildFrame()
        val cb = onExitComplete
        onExitComplete = null
        phase = Phase.Hidden
        // The callback was captured and cleared first, so if it calls `show`, the new scene's
        // callback is not overwritten or fired.
        cb?.invoke()
    }

    private fun rebuildFrame() {
        // An exit frame samples the exit timeline, then puts held channels back at their settled
        // enter values. An Idle frame is the settled enter sample plus the ambient pulse.
        cachedFrame = when (phase) {
            Phase.Hidden -> SlideFrame.SETTLED
            Phase.Entering -> sampleTimeline(enterEffects, phaseElapsed, entering = true)
            Phase.Exiting -> holding(
                sampleTimeline(exitEffects, phaseElapsed, entering = false),
                heldChannels,
                sampleTimeline(enterEffects, enterDuration, entering = true),
                )
            Phase.Idle -> {
                val base = sampleTimeline(enterEffects, enterDuration, entering = true)
                withAmbient(base, ambientEffects, ambientElapsed)
            }
        }
    }

    private fun sampleTimeline(effects: List<SlideEffect>, elapsed: Float, entering: Boolean): SlideFrame {
        // Works in passes: defaults, then entering start values, then interpolation per effect in
        // list order, so later effects on a channel overwrite earlier ones. Held channels are
        // pinned last.
        val alpha = HashMap<SlideChannel, Float>(8)
        val offsetX = HashMap<SlideChannel, Float>(4)
        val offsetY = HashMap<SlideChannel, Float>(4)
        val scale = HashMap<SlideChannel, Float>(4)
        var dimExceptCallout = 0f
        var staggerEffect: SlideEffect.StaggerItems? = null

        // Defaults for channels not touched by any effect.
        for (ch in SlideChannel.entries) {
            alpha[ch] = if (!entering && ch in heldChannels) 1f else 1f
            scale[ch] = 1f
        }
        // Only enter timelines set start values; exit timelines begin from the defaults.
        if (entering) {
            // Channels controlled by an effect below start hidden then animate in.
            for (e in effects) {
                when (e) {
                    is SlideEffect.Fade -> {
                        // Fade authors appear channels with from→to.
                        if (e.from < e.to) {
                            for (ch in e.channels) {
                                if (ch !in heldChannels) alpha[ch] = e.from
                            }
                        }
                    }
                    is SlideEffect.Pop -> if (e.channel !in heldChannels) {
                        alpha[e.channel] = 0f
                        scale[e.channel] = 0.85f
                    }
                    is SlideEffect.StaggerItems -> if (e.channel !in heldChannels) {
                        // Only the last non-held StaggerItems effect is kept.
                        staggerEffect = e
                    }
                    is SlideEffect.DimExceptFocus -> dimExceptCallout = 0f
                    is SlideEffect.SlideOffset -> {
                        for (ch in e.channels) {
                            if (ch !in heldChannels) {
                                offsetX[ch] = e.fromX
                                offsetY[ch] = e.fromY
                            }
                        }
                    }
                    is SlideEffect.Pulse -> {}
                }
            }
        }

        // Before an effect's delay its progress is 0, so it shows its start value. Example: a fade
        // with delay 0.2 and duration 0.4, at elapsed 0.4, has pre-ease t = 0.5.
        for (e in effects) {
            when (e) {
                is SlideEffect.Fade -> {
                    val u = unitProgress(elapsed, e.delaySec, e.durationSec, e.ease)
                    val a = lerp(e.from, e.to, u)
                    for (ch in e.channels) {
                        if (ch in heldChannels) continue
                        alpha[ch] = a
                    }
                }
                is SlideEffect.SlideOffset -> {
                    val u = unitProgress(elapsed, e.delaySec, e.durationSec, e.ease)
                    val ox = lerp(e.fromX, 0f, u)
                    val oy = lerp(e.fromY, 0f, u)
                    for (ch in e.channels) {
                        if (ch in heldChannels) continue
                        offsetX[ch] = ox
                        offsetY[ch] = oy
                    }
                }
                is SlideEffect.StaggerItems -> {
                    if (e.channel !in heldChannels) {
                        staggerEffect = e
                    }
                }
                is SlideEffect.Pop -> {
                    if (e.channel in heldChannels) continue
                    val u = unitProgress(elapsed, e.delaySec, e.durationSec, e.ease)
                    // Pop drives alpha directly from progress and scale from 0.85 to 1. Example: u
                    // = 0.5 gives scale 0.925.
                    alpha[e.channel] = u
                    val fromS = 0.85f
                    val toS = 1f
                    scale[e.channel] = lerp(fromS, toS, u)
                }
                is SlideEffect.DimExceptFocus -> {
                    val u = unitProgress(elapsed, e.delaySec, e.durationSec, e.ease)
                    // When several dim effects exist, the last one in the list sets the value.
                    dimExceptCallout = lerp(0f, e.dimAlpha, u)
                }
                is SlideEffect.Pulse -> { /* ambient only */ }
            }
        }

        // Held channels: lock settled appearance.
        for (ch in heldChannels) {
            // Runs after every effect, so no effect in the list can move a held channel.
            alpha[ch] = 1f
            scale[ch] = 1f
            offsetX.remove(ch)
            offsetY.remove(ch)
        }

        val stagger = staggerEffect
        // Item i starts at i × delayPerItemSec. Example: a 0.05 s step makes item 4 start at 0.2
        // s. Without a stagger, or when items are held, every item has weight 1.
        val itemWeight: (Int) -> Float = if (stagger != null && SlideChannel.DiagramItems !in heldChannels) {
            { index ->
                val start = index * stagger.delayPerItemSec
                unitProgress(elapsed, start, stagger.itemDurationSec, stagger.ease)
            }
        } else {
            { 1f }
        }

        // A partly faded felt veil clamps a non-positive dim to zero.
        if (dimExceptCallout <= 0f) {
            alpha[SlideChannel.FeltVeil]?.takeIf { it < 1f }?.let { dimExceptCallout = 0f }
        }

        return SlideFrame(
            alpha = alpha,
            offsetX = offsetX,
            offsetY = offsetY,
            scale = scale,
            itemWeight = itemWeight,
            dimOutsideFocus = dimExceptCallout,
        )
    }

    private fun withAmbient(frame: SlideFrame, ambient: List<SlideEffect>, ambientT: Float): SlideFrame {
        // Only Pulse entries are applied; other effect types in the ambient list are skipped.
        if (ambient.isEmpty()) return frame
        val scale = frame.scale.toMutableMap()
        val alpha = frame.alpha.toMutableMap()
        for (e in ambient) {
            if (e !is SlideEffect.Pulse) continue
            // Example: amplitude 0.05, period 2 s, time 0.5 s gives wave 1, so scale × 1.05 and
            // brightness 1.08, whose alpha result is clamped to 1. At 1.5 s, an alpha of 1 becomes
            // 0.92.
            val wave = sin(ambientT / e.periodSec * (2 * PI)).toFloat()
            val mul = 1f + e.amplitude * wave
            scale[e.channel] = (scale[e.channel] ?: 1f) * mul
            // Subtle brightness shimmer, clamped to [0.75, 1].
            val bright = 1f + 0.08f * wave
            alpha[e.channel] = ((alpha[e.channel] ?: 1f) * bright).coerceIn(0.75f, 1f)
        }
        return frame.copy(alpha = alpha, scale = scale)
    }

    private fun holding(
        frame: SlideFrame,
        held: Set<SlideChannel>,
        from: SlideFrame,
    ): SlideFrame {
        // With nothing held, the sampled exit frame is returned unchanged.
        if (held.isEmpty()) return frame
        val alpha = frame.alpha.toMutableMap()
        val scale = frame.scale.toMutableMap()
        val offsetX = frame.offsetX.toMutableMap()
        val offsetY = frame.offsetY.toMutableMap()
        for (ch in held) {
            // Values missing from the settled frame fall back to the neutral alpha 1, scale 1 and
            // zero offsets.
            alpha[ch] = from.alphaOf(ch, 1f)
            scale[ch] = from.scaleOf(ch, 1f)
            offsetX[ch] = from.offsetXOf(ch, 0f)
            offsetY[ch] = from.offsetYOf(ch, 0f)
        }
        // Held diagram items keep settled weights.
        val itemWeight: (Int) -> Float = if (SlideChannel.DiagramItems in held) {
            { 1f }
        } else {
            frame.itemWeight
        }
        return frame.copy(
            alpha = alpha,
            offsetX = offsetX,
            offsetY = offsetY,
            scale = scale,
            itemWeight = itemWeight,
        )
    }

    /** Drop redundant enter motion for layers that are kept on screen. */
    private fun filterEnterForContinuity(
        enter: List<SlideEffect>,
        previous: SlideScene,
        next: SlideScene,
    ): List<SlideEffect> {
        // Each flag compares one part of the two scenes. The filter below keeps enter motion only
        // for parts that actually change.
        val bodyChanged = previous.bodyKey != next.bodyKey
        val titleChanged = previous.titleKey != next.titleKey
        val focusChanged = previous.focus != next.focus
        val calloutChanged =
            previous.focus?.calloutKey != next.focus?.calloutKey ||
                (next.focus?.calloutKey != null && previous.focus?.calloutKey == null)

        return enter.mapNotNull { e ->
            when (e) {
                is SlideEffect.Fade -> {
                    // Diagram layers never fade in again, Primary always does, and the felt veil
                    // follows any focus or callout change.
                    val channels = e.channels.filter { ch ->
                        when (ch) {
                            SlideChannel.Diagram, SlideChannel.DiagramItems -> false
                            SlideChannel.Body -> bodyChanged
                            SlideChannel.Title -> titleChanged
                            SlideChannel.Focus -> focusChanged
                            SlideChannel.Callout -> calloutChanged
                            SlideChannel.Primary -> true
                            SlideChannel.FeltVeil -> focusChanged || calloutChanged
                        }
                    }.toSet()
                    // A fade left with no channels is dropped, and so is its share of
                    // `enterDuration`.
                    if (channels.isEmpty()) null else e.copy(channels = channels)
                }
                is SlideEffect.SlideOffset -> {
                    // Held channels stay in place.
                    val channels = e.channels.filter { it !in heldChannels }.toSet()
                    if (channels.isEmpty()) null else e.copy(channels = channels)
                }
                is SlideEffect.StaggerItems ->
                    null
                is SlideEffect.Pop ->
                    if (!calloutChanged && !focusChanged) null else e
                is SlideEffect.DimExceptFocus ->
                    if (!focusChanged) null else e
                is SlideEffect.Pulse -> null
            }
        }
    }

    /** Strip held channels from an exit effect; null if nothing left to animate. */
    private fun stripHeldFromExit(effect: SlideEffect): SlideEffect? {
        // Uses the current `heldChannels`, so it must run after that set is final.
        if (heldChannels.isEmpty()) return effect
        return when (effect) {
            is SlideEffect.Fade -> {
                // Set subtraction. Example: {Title, Body} minus {Title} leaves {Body}; an empty
                // result removes the effect.
                val channels = effect.channels - heldChannels
                if (channels.isEmpty()) null else effect.copy(channels = channels)
            }
            is SlideEffect.SlideOffset -> {
                val channels = effect.channels - heldChannels
                if (channels.isEmpty()) null else effect.copy(channels = channels)
            }
            is SlideEffect.StaggerItems ->
                if (effect.channel in heldChannels) null else effect
            is SlideEffect.Pop ->
                if (effect.channel in heldChannels) null else effect
            is SlideEffect.Pulse, is SlideEffect.DimExceptFocus -> effect
        }
    }

    /**
     * StartedExit is also returned when the exit completes during the same call.
     */
    enum class AdvanceResult {
        StartedExit,
        AlreadyExiting,
        Ignored,
    }

    companion object {
        /**
         * A scene without a resolved key is never continuous, not even with another keyless scene.
         */
        fun sameContinuity(a: SlideScene, b: SlideScene): Boolean {
            val ka = a.resolvedContinuityKey() ?: return false
            val kb = b.resolvedContinuityKey() ?: return false
            return ka == kb
        }

        /**
         * Returns 0 for an empty list or one holding only Pulse effects, which sends `show` to
         * Idle and makes `beginExit` finish at once.
         */
        fun maxTimelineDuration(effects: List<SlideEffect>): Float {
            var max = 0f
            for (e in effects) {
                val end = when (e) {
                    is SlideEffect.Fade -> e.delaySec + e.durationSec
                    is SlideEffect.SlideOffset -> e.delaySec + e.durationSec
                    is SlideEffect.Pop -> e.delaySec + e.durationSec
                    is SlideEffect.DimExceptFocus -> e.delaySec + e.durationSec
                    is SlideEffect.StaggerItems -> {
                        // A stagger's length assumes this many items. Example: step 0.05 and item
                        // duration 0.3 give 29 × 0.05 + 0.3 = 1.75 s.
                        val approxItems = 30
                        (approxItems - 1).coerceAtLeast(0) * e.delayPerItemSec + e.itemDurationSec
                    }
                    is SlideEffect.Pulse -> 0f // ambient, not on enter/exit timeline
                }
                if (end > max) max = end
            }
            return max
        }

        fun unitProgress(elapsed: Float, delaySec: Float, durationSec: Float, ease: SlideEase): Float {
            // Elapsed equal to the delay still gives 0. A zero or negative duration jumps to 1
            // right after the delay.
            if (elapsed <= delaySec) return 0f
            if (durationSec <= 0f) return 1f
            // The raw fraction is clamped to [0, 1] before easing, so overshoot holds the eased
            // end value.
            val t = ((elapsed - delaySec) / durationSec).coerceIn(0f, 1f)
            return ease.apply(t)
        }

        /**
         * No clamping: t outside [0, 1] extrapolates past a or b.
         */
        fun lerp(a: Float, b: Float, t: Float): Float = a + (b - a) * t
    }
}
