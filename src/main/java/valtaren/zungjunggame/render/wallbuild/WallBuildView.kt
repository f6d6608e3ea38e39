/*
 * Drives the animated wall-building lesson for 136 tiles. present(bodyKey) looks up a beat, copies
 * its display flags and dice policy, and then either retargets tiles inside the WallPush phase or
 * switches phase and lays the tiles out again. ensureArea must supply a drawing rectangle before
 * any layout runs; until then phase changes are only recorded. update advances tiles, dice, wind
 * labels and highlight pulses each frame, and draw renders the table rim, wind labels, sorted
 * tiles, glow outlines and dice. The lesson keeps the committed dice and deal, while the shuffle
 * session owns tile poses during the Shuffle phase.
 */
package valtaren.zungjunggame.render.wallbuild

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import valtaren.zungjunggame.render.fonts.Fonts
import valtaren.zungjunggame.render.tiles.TileDrawer
import valtaren.zungjunggame.render.tiles.TileHighlightBox
import valtaren.zungjunggame.render.ui.UiPlate
import kotlin.math.abs
import kotlin.math.min

/**
 * 벽 쌓기 레슨 뷰 — 레슨 상태는 [WallBuildLessonState], 셔플은 [WallBuildShuffleSession] 에 있고,
 * 이 클래스는 타일 애니메이션과 드로잉만 담당합니다.
 */
class WallBuildView {

    // --- 화면 영역 ------------------------------------------------------------

    private var areaLeft = 0f; private var areaBottom = 0f
    /**
     * Last rectangle passed to ensureArea, kept even when it is too small to lay out.
     */
    private var areaW = 0f; private var areaH = 0f
    /**
     * True only when the last ensureArea call had width and height both above 1 px.
     */
    private var hasArea = false
    /**
     * Null means suspended: update, draw and needsFrames all return early.
     */
    private var phase: WallBuildPhase? = null
    /**
     * Non-null after a present call; the same-phase shortcut in present requires it.
     */
    private var presentedBodyKey: String? = null
    /**
     * Set per phase by applyLayout, and switched on later by update once animated FaceDown tiles
     * have settled.
     */
    private var showSquareRim: Boolean = false
    /**
     * Centered table square from computeSquare, shared by layout, shuffle, wind labels and dice
     * placement.
     */
    private var squareLeft = 0f; private var squareBottom = 0f; private var squareSide = 0f

    // --- Beat 표시 플래그 -----------------------------------------------------

    private var showSeatWinds: Boolean = false
    /**
     * Copied from each beat; present compares the old and new values to pick a WallPush retarget.
     */
    private var highlightEast: Boolean = false
    private var showWallBreak: Boolean = false
    private var showDeadWall: Boolean = false
    private var showDealHands: Boolean = false
    private var showDeal13thTile: Boolean = false
    private var showDeal14thEast: Boolean = false
    private var showLookHands: Boolean = false
    private var showSortHands: Boolean = false
    private var showDice: Boolean = false

    // --- 하이라이트 Glow ------------------------------------------------------

    private val countGlowColor = Color(1f, 0.92f, 0.45f, 0.9f)
    private val take7GlowColor = Color(1f, 0.5f, 0.12f, 0.9f)
    /**
     * Cleared and refilled on every draw call.
     */
    private val countBoxes = ArrayList<TileHighlightBox>(24)
    private val take7Boxes = ArrayList<TileHighlightBox>(24)

    // --- 보조 연출 ------------------------------------------------------------

    private var claimWallFromHeap = false
    private val seatWinds = WallSeatWindLabels()
    private val highlights = WallBuildStackHighlights()
    private val diceRoll = DiceRollView()

    // --- 전체 타일 (136) ------------------------------------------------------

    internal val tiles = Array(136) { i -> WallBuildAnimTile(i / 4, i % 4) }

    // --- 레슨 상태 + 셔플 세션 ------------------------------------------------

    private val lesson = WallBuildLessonState()
    /**
     * The 0.72 factor here matches the one passed to every pack and wall layout and the width
     * ratio used in draw.
     */
    private val shuffle = WallBuildShuffleSession(
        SHUFFLE_TABLE_MM,
        SHUFFLE_TILE_MM,
        0.72f,
    )

    /** 팩 레이아웃이 계산한 타겟을 타일에 적용. */
    private val packTargetSink = WallBuildPackLayouts.TargetSink { idx, cx, cy, ww, hh, rot, open ->
        val t = tiles[idx]
        t.setTarget(cx, cy, ww, hh, rot, open)
    }

    /** 표시 상태를 모두 초기화 (레슨의 확정 값은 유지). */
    fun suspend() {
        // The lesson's committed dice and deal survive this, so a later present can restore them.
        phase = null
        hasArea = false
        presentedBodyKey = null
        showSquareRim = false

        showSeatWinds = false
        highlightEast = false
        seatWinds.reset()
        showDice = false
        diceRoll.reset()
        highlights.clearCount()
        highlights.clearTake7()
        showWallBreak = false
        showDeadWall = false
        showDealHands = false
        showDeal13thTile = false
        showDeal14thEast = false
        showLookHands = false
        showSortHands = false

        // Setting elapsed to 1 afterward ends the tiles' current eases.
        shuffle.stop("suspend")
        tiles.forEach { it.elapsed = 1f }
    }

    fun clearLesson() {
        lesson.clear()
        suspend()
        claimWallFromHeap = false
        // Unlike suspend, this also drops the committed roll and deal and turns every tile face
        // up.
        tiles.forEach { it.open = true }
    }

    fun present(bodyKey: String) {
        // Unknown body keys change nothing.
        val beat = WallBuildBeats.of(bodyKey) ?: return
        // Previous values must be captured before applyBeatDisplay overwrites the flags.
        val prevPhase = phase
        val prevBody = presentedBodyKey
        val prevBreak = showWallBreak
        val prevDead = showDeadWall
        val prevDeal = showDealHands
        val prevDeal13 = showDeal13thTile
        val prevDeal14 = showDeal14thEast
        val prevLook = showLookHands
        val prevSort = showSortHands
        val wasShowingDice = showDice && diceRoll.visible

        applyBeatDisplay(beat)
        applyDicePolicy(beat, wasShowingDice)
        presentedBodyKey = bodyKey

        val next = beat.phase
        // Same phase, with an area and an earlier body: no relayout. Only WallPush with a changed
        // overlay flag retargets; every other case returns as is.
        if (prevPhase == next && hasArea && prevBody != null) {
            if (next == WallBuildPhase.WallPush &&
                (prevBreak != showWallBreak || prevDead != showDeadWall || prevDeal != showDealHands ||
                    prevDeal13 != showDeal13thTile || prevDeal14 != showDeal14thEast ||
                    prevLook != showLookHands || prevSort != showSortHands)
            ) {
                // First match wins. Deal just turned on gives a full staggered deal. A newly shown
                // 13th tile or 14th East tile staggers only those. A look or sort change eases
                // over 0.65 s. Removing the 13th or 14th eases over 0.55 s.
                when {
                    showDealHands && !prevDeal && !showLookHands -> animateWallPushRetarget(dealHandsSequential = true)
                    showDealHands && showDeal13thTile && !prevDeal13 && !showLookHands ->
                        animateWallPushRetarget(dealHandsSequential = true, only13thTiles = true)
                    showDealHands && showDeal14thEast && !prevDeal14 && !showLookHands ->
                        animateWallPushRetarget(dealHandsSequential = true, only14thEast = true)
                    showDealHands && (showLookHands != prevLook || showSortHands != prevSort) ->
                        animateWallPushRetarget(WALL_LOOK_HANDS_DURATION)
                    showDealHands && (
                        (!showDeal13thTile && prevDeal13) ||
                            (!showDeal14thEast && prevDeal14)
                        ) ->
                        animateWallPushRetarget(WALL_BREAK_MOVE_DURATION)
                    else -> {
                        // When the dead-wall flag is unchanged and off, the change came from the
                        // break or hands, so the shorter break duration is used.
                        val hideDeadWall = showDeadWall == prevDead && !showDeadWall
                        val dur = if (hideDeadWall) WALL_BREAK_MOVE_DURATION else WALL_DEAD_MOVE_DURATION
                        animateWallPushRetarget(dur)
                    }
                }
            }
            return
        }

        // The first present after suspend snaps instead of animating.
        val animate = prevPhase != null && hasArea
        if (next == WallBuildPhase.Shuffle && prevPhase != WallBuildPhase.Shuffle) {
            // 셔플 단계에 새로 들어올 때만 RNG 재시드.
            shuffle.reseedRng()
        }

        // Leaving Shuffle copies the live shuffle poses onto the tiles before stopping, so the
        // next layout eases from where the tiles lay.
        if (next != WallBuildPhase.Shuffle) {
            if (prevPhase == WallBuildPhase.Shuffle) {
                shuffle.applyPosesToTiles(tiles)
            }
            shuffle.stop("phase=$next from=$prevPhase")
        }
        if (next == WallBuildPhase.Wall && prevPhase == WallBuildPhase.Shuffle) {
            claimWallFromHeap = true
        }

        phase = next
        // Without an area, layout waits for ensureArea's first-area branch.
        if (hasArea) {
            applyLayout(animate)
        }
    }

    /** [present] 별칭. */
    fun sync(bodyKey: String) {
        present(bodyKey)
    }

    /** clearCommittedDice 이면 레슨까지 소거, 아니면 표시 상태만 초기화. */
    fun reset(clearCommittedDice: Boolean = false) {
        // True also wipes the committed roll and deal; false only resets what is shown.
        if (clearCommittedDice) {
            clearLesson()
        } else {
            suspend()
        }
    }

    /** Beat 스냅샷 → 플래그 동기화. */
    private fun applyBeatDisplay(beat: WallBuildBeat) {
        showSeatWinds = beat.showSeatWinds
        highlightEast = beat.highlightEast
        showWallBreak = beat.showWallBreak
        showDeadWall = beat.showDeadWall
        showDealHands = beat.showDealHands
        showDeal13thTile = beat.showDeal13thTile
        showDeal14thEast = beat.showDeal14thEast
        showLookHands = beat.showLookHands
        showSortHands = beat.showSortHands

        // Stack count priority: committed roll, then settled dice sum clamped to 2..12, else 0
        // while dice still move. For example, faces 3 and 5 at rest give 8.
        if (beat.showCountHighlight) {
            val stacks = when {
                lesson.hasRoll -> lesson.stackCount
                diceRoll.allAtRest -> diceRoll.faceSum.coerceIn(2, 12)
                else -> 0
            }
            highlights.beginCount(stacks)
        } else {
            highlights.clearCount()
        }

        when (beat.take7) {
            WallBuildBeat.Take7Policy.Off -> highlights.clearTake7()
            WallBuildBeat.Take7Policy.Reveal -> highlights.beginTake7Reveal()
            WallBuildBeat.Take7Policy.Full -> highlights.setTake7Full()
        }
    }

    /**
     * Beat 의 주사위 정책 적용. 재진입 시에는 레슨에 확정된 주사위를 복원.
     */
    private fun applyDicePolicy(beat: WallBuildBeat, wasShowingDice: Boolean) {
        when (beat.dice) {
            // 확정된 주사위 값 소거
            WallBuildBeat.DicePolicy.ClearRoll -> {
                lesson.clearRoll()
                showDice = false
                diceRoll.reset()
            }
            // 굴림이 없으면 굴려서 확정, 있으면 보이는 주사위를 유지하거나 확정 값 복원
            WallBuildBeat.DicePolicy.RollOrRestore -> {
                // First entry starts a roll and commits the faces read right after startRoll,
                // while the dice keep animating on screen.
                if (!lesson.hasRoll) {
                    diceRoll.startRoll()
                    lesson.commit(diceRoll.faceA, diceRoll.faceB)
                    showDice = true
                } else if (wasShowingDice && diceRoll.visible) {
                    showDice = true
                } else {
                    // The non-null assertions rely on hasRoll meaning both committed faces exist.
                    diceRoll.showSettled(lesson.faceA!!, lesson.faceB!!)
                    showDice = true
                }
            }
            // 굴리지 않고 확정 값을 멈춘 상태로 표시
            WallBuildBeat.DicePolicy.ShowSettled -> {
                // Rolls and snaps first if nothing is committed, so the faces below are never
                // null.
                ensureLessonRoll(snapReveal = true)
                diceRoll.showSettled(lesson.faceA!!, lesson.faceB!!)
                showDice = true
            }
            // 확정 값만 유지하고 주사위는 숨김
            WallBuildBeat.DicePolicy.KeepRollHidden -> {
                // The roll stays committed for stack counts while the dice are hidden.
                ensureLessonRoll(snapReveal = true)
                diceRoll.reset()
                showDice = false
            }
        }
    }

    /** 레슨에 확정된 굴림이 없을 때만 굴려서 확정. */
    private fun ensureLessonRoll(snapReveal: Boolean) {
        if (lesson.hasRoll) return
        diceRoll.startRoll()
        // Snapping before commit makes the dice rest at the faces being committed.
        if (snapReveal) diceRoll.snapToRest()
        lesson.commit(diceRoll.faceA, diceRoll.faceB)
    }

    /**
     * 같은 WallPush 단계 안에서 오버레이가 바뀔 때 타겟을 다시 잡는다.
     * dealHandsSequential 이면 배패를 순차 모션으로 (only13thTiles / only14thEast 로 해당 단계만).
     */
    private fun animateWallPushRetarget(
        dur: Float = WALL_BREAK_MOVE_DURATION,
        dealHandsSequential: Boolean = false,
        only13thTiles: Boolean = false,
        only14thEast: Boolean = false,
    ) {
        // New targets are set first; then either the staggered deal or a plain ease starts from
        // each tile's current position.
        layoutWallPush()
        if (dealHandsSequential && showDealHands) {
            WallBuildWallLayouts.startDealHandsStaggeredMotion(
                tiles, lesson, committedStackCount(), pushOverlays(),
                only13thTiles,
                only14thEast,
            )
        } else {
            tiles.forEach { t -> t.beginEaseFromCurrent(dur) }
        }
    }

    /** 확정된 주사위 값, 없으면 보이는 주사위 값, 둘 다 없으면 null. */
    fun diceFacesOrNull(): Triple<Int, Int, Int>? {
        // Committed faces win over whatever dice are visible.
        lesson.facesOrNull()?.let { return it }
        if (showDice && diceRoll.visible) {
            val a = diceRoll.faceA; val b = diceRoll.faceB
            // Visible faces count only when both are 1..6; the third value is their sum.
            if (a in 1..6 && b in 1..6) return Triple(a, b, a + b)
        }
        return null
    }

    fun ensureArea(left: Float, bottom: Float, w: Float, h: Float) {
        // Movement of 0.5 px or less on every edge counts as unchanged.
        val changed = !hasArea ||
            abs(left - areaLeft) > 0.5f ||
            abs(bottom - areaBottom) > 0.5f ||
            abs(w - areaW) > 0.5f ||
            abs(h - areaH) > 0.5f
        areaLeft = left; areaBottom = bottom; areaW = w; areaH = h
        // True only on the call that first makes the area valid; that call lays out without
        // animation.
        val firstArea = w > 1f && h > 1f && !hasArea
        hasArea = w > 1f && h > 1f

        // With no area or no phase, only the rectangle is stored.
        if (!hasArea || phase == null) return
        if (firstArea) { applyLayout(false); return }
        if (!changed) return

        // On resize during Shuffle, a running shuffle is remapped to the new square. Otherwise a
        // new one starts, frozen if any tile already has a pose.
        if (phase == WallBuildPhase.Shuffle) {
            val sq = computeSquare()
            squareLeft = sq.left; squareBottom = sq.bottom; squareSide = sq.side
            if (shuffle.active) {
                shuffle.setDisplayMap(sq.left, sq.bottom, sq.side)
                shuffle.applyPosesToTiles(tiles)
            } else {
                shuffle.start(
                    sq.left, sq.bottom, sq.side, tiles,
                    WallBuildAnimTile.anyHasPose(tiles)
                )
            }
        } else {
            applyLayout(false)
        }
    }

    fun needsFrames(): Boolean {
        if (phase == null) return false
        // Shuffle always needs frames; a highlighted East label and any shown highlight also keep
        // frames coming while they are shown.
        if (phase == WallBuildPhase.Shuffle) return true
        if (tiles.any { !it.motionSettled }) return true
        if (showDice && diceRoll.visible && !diceRoll.allAtRest) return true
        if (showSeatWinds && highlightEast) return true
        if (highlights.showCount || highlights.showTake7) return true
        return false
    }

    fun update(dtSec: Float) {
        // A zero or negative step does nothing.
        if (dtSec <= 0f || phase == null) return
        if (showSeatWinds) seatWinds.update(dtSec, highlightEast)
        if (showDice) diceRoll.update(dtSec)
        if (highlights.showCount) {
            highlights.updateCount(dtSec, diceRoll.allAtRest, diceRoll.faceSum)
        }
        if (highlights.showTake7) {
            highlights.updateTake7(dtSec, committedStackCount())
        }
        // During Shuffle the session moves the tiles, so their own eases are not advanced.
        if (phase == WallBuildPhase.Shuffle) {
            shuffle.update(dtSec, squareLeft, squareBottom, squareSide, tiles)
            return
        }
        tiles.forEach { it.advance(dtSec) }
        // An animated FaceDown layout hides the rim; it appears once every tile has settled.
        if (phase == WallBuildPhase.FaceDown && !showSquareRim &&
            tiles.all { it.motionSettled }
        ) {
            showSquareRim = true
        }
    }

    fun draw(batch: SpriteBatch, drawer: TileDrawer, whitePixel: Texture, alpha: Float) {
        // Nothing is drawn when alpha is below 0.01.
        if (!hasArea || phase == null || alpha < 0.01f) return

        if (showSquareRim && squareSide > 1f) {
            // Stroke never drops below 1.5 px.
            val stroke = Fonts.px(2.5f).coerceAtLeast(1.5f)
            UiPlate.drawFrame(
                batch, whitePixel,
                squareLeft, squareBottom, squareSide, squareSide,
                1f, 0.92f, 0.45f, alpha * 0.55f, stroke
            )
        }

        if (showSeatWinds) {
            // A 400 px square gives 0.5 px per mm, tile height 20 px and width 14.4 px.
            val pxPerMm = (squareSide / SHUFFLE_TABLE_MM).coerceAtLeast(1e-4f)
            val tH = SHUFFLE_TILE_MM * pxPerMm
            val tW = tH * 0.72f
            // 배패가 보이면 바람 라벨을 손패 랙만큼 안쪽으로 이동.
            val inwardShift = if (showDealHands) tH + 0.35f * tW + Fonts.px(8f) else 0f
            seatWinds.draw(
                batch, squareLeft, squareBottom, squareSide,
                SHUFFLE_TABLE_MM,
                SHUFFLE_TILE_MM,
                highlightEast, alpha,
                inwardShift,
            )
        }

        // Copied so the batch color can be restored after per-tile alpha changes.
        val prev = batch.color.cpy()
        // Tiles are drawn in ascending stackFloor, then cy, copy and open, so lower floors are
        // drawn before the tiles stacked on them.
        val order = tiles.indices.sortedWith(
            compareBy({ tiles[it].stackFloor }, { tiles[it].cy }, { tiles[it].copy }, { tiles[it].open })
        )
        val countPulse = if (highlights.showCount) {
            1f + 0.12f * kotlin.math.sin(highlights.countPulsePhase).toFloat()
        } else 1f
        val take7Pulse = if (highlights.showTake7) {
            1f + 0.12f * kotlin.math.sin(highlights.take7PulsePhase).toFloat()
        } else 1f

        // Maps a wall slot to the tile in it through the lesson's deal.
        val tileInSlot: (Int) -> Int = { slot -> WallBuildWallLayouts.tileInSlot(lesson, slot) }
        val stacks = committedStackCount()
        countBoxes.clear()
        take7Boxes.clear()
        for (idx in order) {
            val t = tiles[idx]
            // Tiles under 1 px in either dimension are skipped here and in the body pass.
            if (t.w < 1f || t.h < 1f) continue
            // A tile gets at most one outline; the count highlight takes precedence over take-7.
            when {
                highlights.isCountHighlighted(idx, tileInSlot) ->
                    countBoxes.add(TileHighlightBox(t.cx, t.cy, t.w, t.h, t.rot, 0))
                highlights.isTake7Highlighted(idx, stacks, tileInSlot) ->
                    take7Boxes.add(TileHighlightBox(t.cx, t.cy, t.w, t.h, t.rot, 1))
            }
        }

        // 타일 본체
        for (idx in order) {
            val t = tiles[idx]
            if (t.w < 1f || t.h < 1f) continue
            // Multiplies the batch's original alpha, not the value set for the previous tile.
            batch.setColor(prev.r, prev.g, prev.b, prev.a * alpha)
            if (t.open) drawer.drawOpen(batch, t.type, t.cx, t.cy, t.w, t.h, t.rot)
            else drawer.drawClosed(batch, t.cx, t.cy, t.w, t.h, t.rot)
        }

        // 하이라이트 외곽선 (타일 위에)
        if (countBoxes.isNotEmpty()) {
            // Pulse 1 ± 0.12 times 0.9 times alpha, clamped to 0.25..1. At alpha 1 the peak is
            // 1.008, which becomes 1.
            countGlowColor.a = (countPulse * 0.9f * alpha).coerceIn(0.25f, 1f)
            drawer.drawGlowOutlines(batch, countBoxes, countGlowColor)
        }
        if (take7Boxes.isNotEmpty()) {
            take7GlowColor.a = (0.9f * take7Pulse * alpha).coerceIn(0.25f, 1f)
            drawer.drawGlowOutlines(batch, take7Boxes, take7GlowColor)
        }
        batch.setColor(prev)

        // 주사위 — 테이블 중앙
        if (showDice && diceRoll.visible && squareSide > 8f) {
            val dcx = squareLeft + squareSide * 0.5f
            val dcy = squareBottom + squareSide * 0.5f
            val pxPerMm = (squareSide / SHUFFLE_TABLE_MM).coerceAtLeast(1e-4f)
            val tileH = SHUFFLE_TILE_MM * pxPerMm
            // Die size is 1.55 × tile height, capped at 12% of the side, and the Fonts.px(22)
            // floor applies last. A 400 px side gives 31 px, under the 48 px cap.
            val dieSize = (tileH * 1.55f).coerceAtMost(squareSide * 0.12f).coerceAtLeast(Fonts.px(22f))
            diceRoll.draw(batch, whitePixel, dcx, dcy, dieSize, alpha)
        }
    }

    // --- Layout ---------------------------------------------------------------

    private fun applyLayout(animate: Boolean) {
        // Per-phase ease durations in seconds; Shuffle uses 0 because its tiles are finished
        // immediately below.
        val p = phase ?: return
        val dur = when (p) {
            WallBuildPhase.FaceDown -> 0.4f
            WallBuildPhase.Copies -> 0.55f
            WallBuildPhase.Faces -> 0.35f
            WallBuildPhase.Shuffle -> 0f
            WallBuildPhase.Wall -> WALL_BUILD_MOVE_DURATION
            WallBuildPhase.WallPush -> 1f
        }
        val sq = computeSquare()
        squareLeft = sq.left; squareBottom = sq.bottom; squareSide = sq.side
        // Snapped FaceDown shows the rim at once; animated FaceDown leaves it to update.
        showSquareRim = when (p) {
            WallBuildPhase.FaceDown -> !animate
            WallBuildPhase.Shuffle, WallBuildPhase.Wall, WallBuildPhase.WallPush -> true
            else -> false
        }
        // Reset before every layout so floors from an earlier phase do not affect draw order.
        tiles.forEach { it.stackFloor = 0 }
        when (p) {
            WallBuildPhase.Faces -> layoutPackFaces()
            WallBuildPhase.Copies -> layoutPackCopies()
            WallBuildPhase.FaceDown -> layoutPackFaceDown()
            WallBuildPhase.Shuffle -> {
                // Freezes when animating in or when tiles already hold poses from an earlier
                // shuffle.
                val freeze = animate || WallBuildAnimTile.anyHasPose(tiles)
                shuffle.start(sq.left, sq.bottom, sq.side, tiles, freeze)
                // 셔플 중에는 모두 뒷면, 애니메이션은 즉시 완료 상태로
                tiles.forEach { t ->
                    t.toOpen = false; t.open = false
                    // elapsed equal to duration leaves each tile's ease finished.
                    t.duration = 0.01f; t.elapsed = t.duration
                }
                return
            }
            WallBuildPhase.Wall -> {
                WallBuildWallLayouts.layoutWall(tiles, lesson, wallMetrics(), claimWallFromHeap)
                claimWallFromHeap = false
            }
            WallBuildPhase.WallPush -> {
                // A claim still pending (for example, Wall presented before any area) builds the
                // wall from the heap before pushing.
                if (claimWallFromHeap) {
                    WallBuildWallLayouts.layoutWall(tiles, lesson, wallMetrics(), true)
                    claimWallFromHeap = false
                }
                layoutWallPush()
            }
        }
        // 배패 장면에 애니메이션으로 들어오면 순차 모션으로 나눠준다.
        if (animate && p == WallBuildPhase.WallPush && showDealHands && !showLookHands) {
            WallBuildWallLayouts.startDealHandsStaggeredMotion(
                tiles, lesson, committedStackCount(), pushOverlays(),
            )
            return
        }
        tiles.forEach { t ->
            if (animate) {
                t.beginEaseFromCurrent(dur)
            } else {
                // Snapping still records the phase duration on each tile.
                t.duration = dur
                t.snapToTarget()
            }
        }
    }

    private fun layoutPackFaces() {
        WallBuildPackLayouts.layoutFaces(
            areaLeft, areaBottom, areaW, areaH,
            0.72f,
            packTargetSink,
        )
    }

    private fun layoutPackCopies() {
        WallBuildPackLayouts.layoutCopies(
            areaLeft, areaBottom, areaW, areaH,
            false, true,
            0.72f,
            setTarget = packTargetSink,
        )
    }

    private fun layoutPackFaceDown() {
        // Face-down layout uses the table square, while Faces and Copies use the whole area.
        val sq = computeSquare()
        WallBuildPackLayouts.layoutFaceDown(
            sq.left, sq.bottom, sq.side,
            SHUFFLE_TABLE_MM,
            SHUFFLE_TILE_MM,
            0.72f,
            packTargetSink,
        )
    }

    private fun layoutWallPush() {
        // The break offset is applied only while the wall break is shown.
        WallBuildWallLayouts.layoutWallPush(
            tiles, lesson, wallMetrics(),
            if (showWallBreak) committedStackCount() else 0,
            pushOverlays(),
        )
    }

    private fun pushOverlays() = WallBuildWallLayouts.PushOverlays(
        showDeadWall,
        showDealHands,
        showDeal13thTile,
        showDeal14thEast,
        showLookHands,
        showSortHands,
    )

    private fun wallMetrics(): WallSlotLayout.Metrics {
        val sq = computeSquare()
        return WallSlotLayout.metrics(
            WallSlotLayout.TableSquare(sq.left, sq.bottom, sq.side),
            SHUFFLE_TABLE_MM,
            SHUFFLE_TILE_MM,
            0.72f,
        )
    }

    private data class Square(val left: Float, val bottom: Float, val side: Float)

    /**
     * A 600×400 area with margin m gives side 400 − 2m centered horizontally, with a minimum side
     * of 8 px.
     */
    private fun computeSquare(): Square {
        val margin = Fonts.px(6f)
        val avail = min(areaW, areaH) - 2f * margin
        val side = avail.coerceAtLeast(8f)
        return Square(
            left = areaLeft + (areaW - side) * 0.5f,
            bottom = areaBottom + (areaH - side) * 0.5f,
            side = side,
        )
    }

    /** 레슨의 현재 배패 상태를 스냅샷으로 내보냄. */
    fun exportDeal(): WallBuildDeal? = lesson.exportDeal()

    /** 내보낸 배패 스냅샷을 레슨에 복원. */
    fun installDeal(deal: WallBuildDeal) {
        lesson.installDeal(deal)
    }

    /** 현재 타일 배치를 핸드오프 스냅샷으로 캡처. */
    fun exportHandoffSnapshot(): WallBuildHandoffSnapshot =
        WallBuildWallLayouts.exportHandoffSnapshot(tiles, lesson, hasArea, showLookHands, pushOverlays())

    /**
     * Committed roll first, then a count target within 2..12 from the count highlight, else 0.
     */
    private fun committedStackCount(): Int =
        when {
            lesson.hasRoll -> lesson.stackCount
            highlights.countStacksTarget in 2..12 -> highlights.countStacksTarget
            else -> 0
        }

    companion object {
        /**
         * With an 800 mm table and a 40 mm tile, tile height is always 1/20 of the square side.
         */
        const val SHUFFLE_TABLE_MM = 800f
        const val SHUFFLE_TILE_MM = 40f
        private const val WALL_BREAK_MOVE_DURATION = 0.55f
        const val WALL_BUILD_MOVE_DURATION = 0.85f
        private const val WALL_DEAD_MOVE_DURATION = 0.65f
        private const val WALL_LOOK_HANDS_DURATION = 0.65f
    }
}
