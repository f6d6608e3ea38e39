package valtaren.zungjunggame.audio

/**
 * Maps each [SoundCue] to real sample(s) under `assets/audio/`.
 *
 * [files] maps the stable id to its asset path; [specsFor] turns a cue into the positional
 * [SoundSpec]s to play.
 */
object SoundCatalog {

    // Delay of a claim's own sound when a stake sting plays first.
    private const val STOLEN_LEAD_MS: Int = 300

    // Stereo placement of a claim, mirrored when the claim comes from the player.
    private const val CLAIM_PAN: Float = 0.35f

    // Gain of the `claim_mine` layer on the player's own claim.
    private const val CLAIM_MINE_GAIN: Float = 0.90f

    // Another player's win sits below the player's own.
    private const val OTHER_WIN_GAIN: Float = 0.72f

    // Other players' discards/draws sit a notch below the player's own tile sounds.
    private const val OTHER_GAIN: Float = 0.70f

    /**
     * Pitch of another player's win, just under unity so it sounds a touch darker than the
     * player's own.
     */
    private const val OTHER_WIN_PITCH: Float = 0.97f

    /** sound id -> asset path under `assets/`. */
    val files: Map<String, String> = mapOf(
        "tile_draw" to "audio/tile_draw.wav",
        "tile_discard" to "audio/tile_discard.wav",
        "shuffle_quick" to "audio/shuffle_quick.wav",
        "claim_chow" to "audio/claim_chow.wav",
        "claim_pung" to "audio/claim_pung.wav",
        "claim_kong" to "audio/claim_kong.wav",
        "claim_mine" to "audio/claim_mine.wav",
        "stolen_victim" to "audio/stolen_victim.wav",
        "stolen_thief" to "audio/stolen_thief.wav",
        // One distinct sample per win size.
        "win_chicken" to "audio/win_chicken.wav",
        "win_small" to "audio/win_small.wav",
        "win_medium" to "audio/win_medium.wav",
        "win_big" to "audio/win_big.wav",
        "win_large" to "audio/win_large.wav",
        "win_huge" to "audio/win_huge.wav",
        "win_epic" to "audio/win_epic.wav",
        "draw_exhaustive" to "audio/draw_exhaustive.wav",
        "hu_claim" to "audio/hu_claim.wav",
        "timer_warn" to "audio/timer_warn.wav",
        "timer_urgent" to "audio/timer_urgent.wav",
        "timer_expired" to "audio/timer_expired.wav",
        "ui_blip" to "audio/ui_blip.wav",
    )

    private fun claimSample(kind: ClaimSoundKind): String = when (kind) {
        ClaimSoundKind.Chow -> "claim_chow"
        ClaimSoundKind.Pung -> "claim_pung"
        ClaimSoundKind.Kong -> "claim_kong"
    }

    private fun claimGain(kind: ClaimSoundKind): Float = when (kind) {
        ClaimSoundKind.Chow -> 0.90f
        // Pung and kong play at unity; chow sits at 0.90.
        ClaimSoundKind.Pung, ClaimSoundKind.Kong -> 1.0f
    }

    // The stake sting for a claim, if any.
    private fun stolenSpec(stake: ClaimStake): SoundSpec? = when (stake) {
        ClaimStake.Stolen -> SoundSpec("stolen_victim")
        ClaimStake.Thief -> SoundSpec("stolen_thief")
        ClaimStake.None -> null
    }

    // One distinct sample per win size.
    private fun winSample(size: WinSize): String = when (size) {
        WinSize.Chicken -> "win_chicken"
        WinSize.Small -> "win_small"
        WinSize.Medium -> "win_medium"
        WinSize.Big -> "win_big"
        WinSize.Large -> "win_large"
        WinSize.Huge -> "win_huge"
        WinSize.Epic -> "win_epic"
    }

    /** The positional sounds to play for [cue], in order ([SoundSpec.delayMs] sequences multi-part cues). */
    fun specsFor(cue: SoundCue): List<SoundSpec> = when (cue) {
        // Another player's draw/discard reuses the same tile sample, a notch softer and lower.
        is SoundCue.Draw -> listOf(
            if (cue.isMe) SoundSpec("tile_draw")
            else SoundSpec("tile_draw", gain = OTHER_GAIN, pitch = 0.94f),
        )
        is SoundCue.Discard -> listOf(
            if (cue.isMe) SoundSpec("tile_discard")
            else SoundSpec("tile_discard", gain = OTHER_GAIN, pitch = 0.95f),
        )
        SoundCue.QuickShuffle -> listOf(SoundSpec("shuffle_quick"))
        is SoundCue.Claim -> buildList {
            // Negative pan places the player's own claim on the opposite side from others' claims:
            // -0.35 versus 0.35.
            val pan = if (cue.fromMe) -CLAIM_PAN else CLAIM_PAN
            // Without a sting the claim sound starts at once; with one it waits 300 ms so the
            // sting is heard first.
            val toneDelay = if (cue.stake == ClaimStake.None) 0 else STOLEN_LEAD_MS
            // The sting, when present, is added first and carries no delay, so it leads the list.
            stolenSpec(cue.stake)?.let(::add)
            val kindSample = claimSample(cue.kind)
            // Gain depends only on the claim kind, not on who claims.
            val monoGain = claimGain(cue.kind)
            add(SoundSpec(kindSample, gain = monoGain, pan = pan, delayMs = toneDelay))
            // The player's own claim layers the shared `claim_mine` with the same pan and delay.
            if (cue.isMe) add(SoundSpec("claim_mine", gain = CLAIM_MINE_GAIN, pan = pan, delayMs = toneDelay))
        }
        is SoundCue.Sting -> stolenSpec(cue.stake)?.let(::listOf) ?: emptyList()
        SoundCue.HuPrompt -> listOf(SoundSpec("hu_claim"))
        SoundCue.ClaimPrompt -> listOf(SoundSpec("ui_blip"))
        is SoundCue.Win -> {
            val sample = winSample(cue.size)
            // The player's own win plays at unity; another player's sits slightly lower and a touch darker.
            listOf(
                SoundSpec(
                    sample,
                    gain = if (cue.isMe) 1.0f else OTHER_WIN_GAIN,
                    pitch = if (cue.isMe) 1.0f else OTHER_WIN_PITCH,
                ),
            )
        }
        SoundCue.ExhaustiveDraw -> listOf(SoundSpec("draw_exhaustive"))
        is SoundCue.Timer -> listOf(
            SoundSpec(
                when (cue.stage) {
                    TimerStage.Warn -> "timer_warn"
                    TimerStage.Urgent -> "timer_urgent"
                    TimerStage.Expired -> "timer_expired"
                },
            ),
        )
        // Shares the claim prompt's blip sample.
        SoundCue.Preview -> listOf(SoundSpec("ui_blip"))
    }
}
