package valtaren.zungjunggame.render.tiles

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.SpriteBatch

/**
 * 실제 맞춤패/버린패/우측 슬롯 타일이 전부 모이는 물리 테이블.
 *
 * ### 이 클래스가 하는 일
 * 1. **관측자 역할**: [reconcile]에서 목표 슬롯을 받아 기존 [VisualTile]을 재타겟한다.
 * 2. **모션 역할**: [advance]에서 매프레임 비행 중인 타일만 보간한다. 안 날아가는 타일은
 *    current가 target으로 유지된다.
 * 3. **렌더 역할**: [draw]에서 일괄 출력한다. [hitAt]/[buildHandHits]는 이 타일로 히트 정보를 만든다.
 *
 * ### 상태 모델
 * - [VisualTile.target]: 엔진 스냅샷에서 확정된 자리(보통 [DesiredSlot.pose]).
 * - [VisualTile.current]: 이번 프레임 화면에 그릴 자리(비행 중이면 보간, 아니면 target과 동일).
 *
 * ### 색인/소유권
 * - [tiles]: 라운드 동안 재사용되는 [VisualTile] 목록. 슬롯 키 기반 재사용으로 GC를 줄인다.
 * - 이 보드는 엔진 타일/인벤토리를 직접 변경하지 않는다.
 */
class TileBoard {

    /** 화면을 가득 채우는 인스턴스 목록. 슬롯 재사용으로 합/잡이·공개 전환 트위닝이 유지된다. */
    private val tiles = ArrayList<VisualTile>(80)

    /** 한 번의 이동(비행)에 걸리는 시간(초). */
    var moveDurationSec: Float = 0.3f

    /** 딜 스태거 스폰에서 타일 사이 출발 지연(초). */
    var dealStaggerSec: Float = 0.005f

    /**
     * 다음 [reconcile]에서 버린 패로 우선 매칭할 [VisualTile.id].
     * reconcile에서 힌트가 쓰이면 -1로 비워지고, 쓰이지 않으면 유지된다.
     */
    var preferredVisualId: Int = -1

    /**
     * 버린 패가 출발한 슬롯 힌트. [preferredVisualId]처럼 [reconcile]에서 쓰이면 비워지고,
     * 쓰이지 않으면 유지된다.
     */
    var preferredDiscardOrigin: SlotKey? = null

    /** Prompt·Secondary 아웃라인 펄스(0..1). */
    var promptPulse: Float = 0f

    /** 현재 화면 타일들의 스냅샷(복사본). */
    fun tilesSnapshot(): List<VisualTile> = tiles.toList()

    /** 아직 정착하지 않은(비행 중이거나 스폰 대기 중인) 타일이 하나라도 있으면 true. */
    fun isBusy(epsilon: Float = 0.01f): Boolean = tiles.any { !it.isSettled(moveDurationSec, epsilon) }

    /**
     * 모든 타일과 수집된 아웃라인, 힌트, 카운터를 초기화한다.
     */
    fun clear() {
        tiles.clear()
        highlightBoxes.clear()
        readyBoxes.clear()
        preferredVisualId = -1
        preferredDiscardOrigin = null
        promptPulse = 0f
        nextId = 1
        wallSpawnCount = 0
    }

    /**
     * 직전 [reconcile]에서 **신규 스폰**된 타일 수. 0이면 벽→슬롯 비행 장면 아님.
     */
    var wallSpawnCount: Int = 0
        private set

    /**
     * 벽 스폰 없이 [seeds]의 포즈에 바로 정착한 타일로 보드를 채운다.
     */
    fun seedAtPoses(seeds: List<SeededTile>) {
        tiles.clear()
        preferredVisualId = -1
        preferredDiscardOrigin = null
        nextId = 1
        // Seeded tiles start with elapsed equal to moveDurationSec and from, current and target
        // the same, so they count as settled right away. wallSpawnCount is not reset here.
        for (s in seeds) {
            tiles.add(
                VisualTile(
                    id = nextId++,
                    tileType = s.tileType,
                    seatIndex = s.seatIndex,
                    slotKey = s.slotKey,
                    selectableHand = s.selectableHand,
                    isDrawnSlot = false,
                    focusGlow = TileFocusGlow.None,
                    tutorialOutline = TileFocusGlow.None,
                    tutorialGroupKey = 0,
                    from = s.pose,
                    current = s.pose,
                    target = s.pose,
                    elapsed = moveDurationSec,
                    startDelay = 0f,
                )
            )
        }
    }

    /**
     * 모든 타일을 즉시 target에 정착시킨다(진행 중 비행과 스폰 지연을 취소한다).
     */
    fun snapAllToTargets() {
        // Setting elapsed to total is what marks a tile settled for isSettled and advance. The
        // floor matches the one advance divides by.
        val total = moveDurationSec.coerceAtLeast(0.0001f)
        for (v in tiles) {
            v.from = v.target
            v.current = v.target
            v.elapsed = total
            v.startDelay = 0f
        }
    }

    /**
     * 엔진 스냅샷의 원하는 슬롯 목록을 기존 화면 owner에 매칭한다.
     *
     * reconcile 흐름:
     * ```mermaid
     * flowchart TD
     *   reconcile[보드reconcile] --> m1[PreferredDiscard]
     *   m1 --> m2[ExactSlot]
     *   m2 --> m3[Distance]
     *   m3 --> m4[HandSlide]
     *   m4 --> rv[unused visual 제거]
     *   rv --> sp[unmatched desired 스폰]
     * ```
     */
    fun reconcile(desired: List<DesiredSlot>, dealStagger: Boolean = false) {
        wallSpawnCount = 0
        // An empty snapshot drops every tile and both hints. wallSpawnCount is already 0.
        if (desired.isEmpty()) {
            tiles.clear()
            preferredVisualId = -1
            preferredDiscardOrigin = null
            return
        }

        // The context holds both lists plus used flags, and it calls retarget on every match.
        // Later strategies only see the visuals and desired slots that earlier ones left
        // unmatched, so the order of the strategy list sets the matching priority.
        val ctx = TileBoardReconcileContext(tiles, desired, dealStagger, ::retarget)

        // Both hints are read and cleared before the strategies run, so a strategy never sees a
        // stale hint. They are restored below only if the preferred strategy did not use them.
        val pId = preferredVisualId
        preferredVisualId = -1
        val pOrigin = preferredDiscardOrigin
        preferredDiscardOrigin = null

        val preferred = PreferredDiscardMatchStrategy(pId, pOrigin)
        val strategies = listOf(
            preferred,
            ExactSlotMatchStrategy,
            DistanceMatchStrategy,
            HandSlideMatchStrategy,
        )
        for (s in strategies) s.apply(ctx)
        // An unused hint stays set for the next reconcile, for example when the discarded tile's
        // slot has not appeared in the snapshot yet.
        if (!preferred.visualHintUsed) preferredVisualId = pId
        if (!preferred.originHintUsed) preferredDiscardOrigin = pOrigin

        // 매칭되지 않은 기존 타일(엔진에서 사라진 것)을 제거한다.
        val nVis = tiles.size
        val nDes = desired.size
        // The kept visuals stay in their old relative order. Draw order and hitAt's top-first scan
        // both depend on list order, so this step must not reorder them.
        if (ctx.hasUnusedVisuals) {
            val kept = ArrayList<VisualTile>(nVis)
            for (vi in 0 until nVis) {
                if (ctx.isVisualUsed(vi)) kept.add(tiles[vi])
            }
            tiles.clear()
            tiles.addAll(kept)
        }

        // 매칭되지 않은 desired만 spawn 대상에 넣는다.
        val toSpawn = ArrayList<DesiredSlot>(8)
        for (di in 0 until nDes) {
            if (!ctx.isDesiredUsed(di)) toSpawn.add(desired[di])
        }
        // With nothing to spawn, wallSpawnCount stays 0 as set at the top.
        if (toSpawn.isEmpty()) return

        wallSpawnCount = toSpawn.size
        val departPose = wallDeparturePose

        // 단일 스폰 + 출발 포즈 있으면 벽에서 즉시 출발.
        if (!dealStagger && toSpawn.size == 1 && departPose != null) {
            tiles.add(spawn(toSpawn[0], 0f, from = departPose))
            return
        }

        // bulk 스폰(딜은 startDelay로 분산). 프레임 드랍 때도 시점은 startDelay로 고정한다.
        var bulkSeq = 0
        if (dealStagger) {
            // Deal order is seat, then Hand, Drawn, Meld, River, then index, then subIndex. The
            // delays follow this order, so each seat fills in slot order.
            toSpawn.sortWith(
                compareBy<DesiredSlot> { it.seatIndex }
                    .thenBy { s ->
                        when (s.slotKey.kind) {
                            SlotKind.Hand -> 0
                            SlotKind.Drawn -> 1
                            SlotKind.Meld -> 2
                            SlotKind.River -> 3
                        }
                    }
                    .thenBy { it.slotKey.index }
                    .thenBy { it.slotKey.subIndex }
            )
            for (d in toSpawn) {
                // The delay is position times dealStaggerSec. With the default of 0.005 s, the
                // 14th tile (bulkSeq 13) waits 0.065 s before flying.
                tiles.add(spawn(d, bulkSeq * dealStaggerSec))
                bulkSeq++
            }
        } else {
            for (d in toSpawn) {
                tiles.add(spawn(d, 0f))
            }
        }
    }

    /**
     * 매 프레임: 비행 중 타일 보간 + 스폰 지연 카운트다운.
     */
    fun advance(dt: Float) {
        if (dt <= 0f) return
        // The floor keeps the division nonzero when moveDurationSec is set to 0. Flights then
        // finish in one frame.
        val total = moveDurationSec.coerceAtLeast(0.0001f)
        for (v in tiles) {
            if (v.startDelay > 0f) {
                // 지연 중엔 벽 스폰 포즈(닫힘)에 머물고, 지연이 끝나면 거기서 비행을 시작한다.
                v.startDelay -= dt
                // While delayed, the tile is pinned closed at the current wallSpawnPose each
                // frame. Moving wallSpawnPose during a deal therefore moves the waiting tiles too.
                val fromPose = wallSpawnPose.copy(open = false)
                v.from = fromPose
                v.current = fromPose
                if (v.startDelay > 0f) continue
                // When the delay runs out, the flight restarts from elapsed 0. The same frame's dt
                // then advances it below.
                v.startDelay = 0f
                v.elapsed = 0f
            }
            if (v.elapsed >= total) {
                v.current = v.target
                continue
            }
            // With the usual 1-(1-t)^3 curve, an elapsed of 0.15 s out of 0.3 s gives u = 0.875,
            // so the tile is already 87.5% of the way there.
            v.elapsed = (v.elapsed + dt).coerceAtMost(total)
            val u = TileEasing.easeOutCubic(v.elapsed / total)
            v.current = interpolatePose(v.from, v.target, u)
        }
    }

    /**
     * 타일을 그린다. `SpriteBatch.begin` 후 호출한다.
     * [drawSettled]/[drawFlying]으로 정지한 타일과 비행 중 타일을 따로 그릴 수 있다.
     */
    fun draw(
        batch: SpriteBatch,
        drawer: TileDrawer,
        hoveredVisualId: Int = -1,
        recommendedTileTypes: Set<Int> = emptySet(),
        readyDiscardTypes: Set<Int> = emptySet(),
        hoverLiftFraction: Float = 0.14f,
        hoverScale: Float = 1.08f,
        drawSettled: Boolean = true,
        drawFlying: Boolean = true,
        drawTiles: Boolean = true,
        drawOutlines: Boolean = true,
        filter: ((VisualTile) -> Boolean)? = null,
    ) {
        val total = moveDurationSec.coerceAtLeast(0.0001f)
        // The boxes are rebuilt on every draw call, so only tiles that pass this call's filters
        // get outlines.
        highlightBoxes.clear()
        readyBoxes.clear()
        if (drawOutlines) {
            for (v in tiles) {
                if (filter != null && !filter(v)) continue
                // Outline and tile passes use the same settled and flying split, so an outline
                // never appears without its tile.
                val settled = v.isSettled(total)
                if (settled && !drawSettled) continue
                if (!settled && !drawFlying) continue
                // Tutorial outlines are collected here and drawn in a separate pass after the tiles.
                collectHighlight(v, hoveredVisualId, recommendedTileTypes, hoverLiftFraction, hoverScale)
                collectReady(v, readyDiscardTypes, hoveredVisualId, recommendedTileTypes, hoverLiftFraction, hoverScale)
            }
        }
        if (drawTiles) {
            for (v in tiles) {
                if (filter != null && !filter(v)) continue
                val settled = v.isSettled(total)
                if (settled && !drawSettled) continue
                if (!settled && !drawFlying) continue
                drawOne(batch, drawer, v, hoveredVisualId, recommendedTileTypes, hoverLiftFraction, hoverScale)
            }
        }
        if (drawOutlines) {
            drawFocusOutlines(batch, drawer)
        }
    }

    /** 타일 히트 정보. */
    data class HandHitInfo(
        val visualId: Int,
        val worldX: Float,
        val worldY: Float,
        val w: Float,
        val h: Float,
        val tileType: Int,
        val isDrawnSlot: Boolean,
        val slotIndex: Int? = null,
        val selectableHand: Boolean = false,
    )

    /**
     * 선택 가능한 손패 타일의 히트 목록.
     * 현재 target 좌표 기준 히트를 만든다(비행 여부와 무관하게).
     */
    fun buildHandHits(): List<HandHitInfo> {
        val out = ArrayList<HandHitInfo>(16)
        for (v in tiles) {
            if (!v.selectableHand) continue
            // Using target keeps the hit boxes stable while tiles are still flying into place.
            out.add(hitOf(v, v.target))
        }
        return out
    }

    /**
     * 위에 그려진 타일부터 target 기준으로, 열린 타일 중 좌표를 포함하는 첫 타일의 히트를 반환.
     */
    fun hitAt(worldX: Float, worldY: Float): HandHitInfo? {
        // Later tiles are drawn on top, so scanning backwards returns the visually topmost tile
        // under the point.
        for (i in tiles.indices.reversed()) {
            val v = tiles[i]
            val p = v.target
            // Closed tiles are never hit, even if they cover the point.
            if (!p.open) continue
            val hw = p.w * 0.5f
            val hh = p.h * 0.5f
            if (worldX < p.x - hw || worldX > p.x + hw ||
                worldY < p.y - hh || worldY > p.y + hh
            ) continue
            return hitOf(v, p)
        }
        return null
    }

    /** 버림 대기(펄스) 강 타일 히트. */
    fun pendingDiscardHit(): HandHitInfo? {
        for (v in tiles) {
            if (v.slotKey.kind == SlotKind.River &&
                (v.focusGlow == TileFocusGlow.Soft || v.focusGlow == TileFocusGlow.WinDiscard)
            ) return hitOf(v, v.current)
        }
        return null
    }

    /**
     * A Hand or Drawn copy wins at once. Otherwise the first Meld copy of that type for the seat
     * is used. River tiles are ignored.
     */
    fun youCopyHit(humanSeat: Int, type: Int): HandHitInfo? {
        var handHit: VisualTile? = null
        var meldHit: VisualTile? = null
        for (v in tiles) {
            if (v.tileType != type || v.seatIndex != humanSeat) continue
            when (v.slotKey.kind) {
                SlotKind.Hand -> {
                    handHit = v
                    break
                }
                SlotKind.Drawn -> {
                    // 손 파생 뷰 슬롯도 실제 손패 히트와 동급으로 취급.
                    handHit = v
                    break
                }
                SlotKind.Meld -> {
                    if (meldHit == null) meldHit = v
                }
                else -> {}
            }
        }
        val pick = handHit ?: meldHit
        // This uses current rather than target, so the hit follows the tile's on-screen position.
        return pick?.let { hitOf(it, it.current) }
    }

    private fun hitOf(v: VisualTile, p: TilePose): HandHitInfo = HandHitInfo(
        visualId = v.id,
        worldX = p.x,
        worldY = p.y,
        w = p.w,
        h = p.h,
        tileType = v.tileType,
        isDrawnSlot = v.isDrawnSlot,
        // Drawn 슬롯은 손패 배열 인덱스가 아니므로 slotIndex를 비운다.
        slotIndex = if (v.isDrawnSlot) null else v.slotKey.index,
        selectableHand = v.selectableHand,
    )

    /**
     * 열린 타일 중 같은 타입이면서 glow가 없는 것에 [TileFocusGlow.Match]를 붙인다.
     */
    fun highlightMatches(tileType: Int) {
        // Negative types match nothing and are ignored.
        if (tileType < 0) return
        for (v in tiles) {
            if (!v.target.open) continue
            if (v.tileType != tileType) continue
            // Only tiles without a glow get Match, so existing glows are kept.
            if (v.focusGlow == TileFocusGlow.None) {
                v.focusGlow = TileFocusGlow.Match
            }
        }
    }

    // -------------------------------------------------------------------------
    // 내부
    // -------------------------------------------------------------------------

    private var nextId = 1

    private class DrawXform(
        val cx: Float,
        val cy: Float,
        val w: Float,
        val h: Float,
        val scaleX: Float,
        val hovered: Boolean,
        val recommended: Boolean,
    )

    /** spawn 시 벽 위치에서 출발할 포즈(닫힌 상태). */
    var wallSpawnPose: TilePose = TilePose(
        x = 0f,
        y = 0f,
        rotationDeg = 0f,
        w = 40f,
        h = 54f,
        open = false,
    )

    /** 단일 스폰의 벽 출구 포즈(뒷면). 비면 [wallSpawnPose] 사용. */
    var wallDeparturePose: TilePose? = null

    /**
     * 한 장에 들어온 [DesiredSlot] 기반으로 신규 VisualTile을 만든다.
     */
    private fun spawn(
        d: DesiredSlot,
        startDelay: Float,
        from: TilePose? = null,
    ): VisualTile {
        // The start pose is always closed, so a spawned tile flips open during its flight if its
        // target is open.
        val fromPose = (from ?: wallSpawnPose).copy(open = false)
        return VisualTile(
            id = nextId++,
            tileType = d.tileType,
            seatIndex = d.seatIndex,
            slotKey = d.slotKey,
            selectableHand = d.selectableHand,
            isDrawnSlot = d.isDrawnSlot,
            focusGlow = d.focusGlow,
            tutorialOutline = d.tutorialOutline,
            tutorialGroupKey = d.tutorialGroupKey,
            from = fromPose,
            current = fromPose,
            target = d.pose,
            elapsed = 0f,
            startDelay = startDelay,
        )
    }

    /**
     * 재타겟 규칙.
     * - current가 새 포즈와 거의 같으면 from=current=target, elapsed=total로 즉시 정착.
     * - target이 이미 새 포즈와 거의 같으면 진행 중 비행을 그대로 둔다.
     * - 그 외에는 current를 [from]으로 삼아 새 비행을 시작한다.
     */
    private fun retarget(v: VisualTile, d: DesiredSlot) {
        v.tileType = d.tileType
        v.seatIndex = d.seatIndex
        v.slotKey = d.slotKey
        v.selectableHand = d.selectableHand
        v.isDrawnSlot = d.isDrawnSlot
        v.focusGlow = d.focusGlow
        v.tutorialOutline = d.tutorialOutline
        v.tutorialGroupKey = d.tutorialGroupKey
        when {
            // The startDelay check keeps a tile that is waiting at the wall from being snapped to
            // its slot just because its poses happen to match.
            v.current.nearlyEquals(d.pose) && v.startDelay <= 0f -> {
                // 이미 화면/히트 기준과 같은 자리에 정착 중이면 비행을 새로 시작하지 않는다.
                v.from = d.pose
                v.current = d.pose
                v.target = d.pose
                v.elapsed = moveDurationSec
                v.startDelay = 0f
            }
            // Same target with the flight still running: from and elapsed stay as they are, so the
            // motion is not restarted.
            v.target.nearlyEquals(d.pose) && v.startDelay <= 0f -> {
                // 목표 포즈가 같고 진행 중 비행만 이어서 완성한다(from/target/elapsed 유지).
            }
            else -> {
                v.from = v.current
                v.target = d.pose
                v.elapsed = 0f
                // A delayed tile that is no longer at the wall spawn pose (within 2 units) loses
                // its delay. Otherwise advance would teleport it back to the wall.
                if (v.startDelay > 0f && !v.from.nearlyEquals(wallSpawnPose, 2f)) {
                    v.startDelay = 0f
                }
            }
        }
    }

    /**
     * [u]는 이미 easeOutCubic이 적용된 진행도다.
     */
    private fun interpolatePose(from: TilePose, to: TilePose, u: Float): TilePose {
        val openFrom = if (from.open) 1f else 0f
        val openTo = if (to.open) 1f else 0f
        val openU = TileEasing.lerp(openFrom, openTo, u)
        return TilePose(
            x = TileEasing.lerp(from.x, to.x, u),
            y = TileEasing.lerp(from.y, to.y, u),
            rotationDeg = TileEasing.angleLerpDeg(from.rotationDeg, to.rotationDeg, u),
            w = TileEasing.lerp(from.w, to.w, u),
            h = TileEasing.lerp(from.h, to.h, u),
            open = openU >= 0.5f,
        )
    }

    /**
     * 뒤집기 연출용 가로 접힘. 폭 스케일로 근사한다.
     */
    private fun faceScaleX(from: TilePose, to: TilePose, elapsed: Float): Float {
        val total = moveDurationSec.coerceAtLeast(0.0001f)
        // The width fold applies only while the open state changes mid-flight. The 0.02 floor
        // keeps a fully folded tile from getting zero width.
        if (from.open == to.open || elapsed >= total) return 1f
        val u = TileEasing.easeOutCubic((elapsed / total).coerceIn(0f, 1f))
        val openFrom = if (from.open) 1f else 0f
        val openTo = if (to.open) 1f else 0f
        val o = TileEasing.lerp(openFrom, openTo, u)
        return TileEasing.faceDrawParams(o).second.coerceAtLeast(0.02f)
    }

    private val highlightBoxes = ArrayList<TileHighlightBox>(16)
    private val styleBoxes = ArrayList<TileHighlightBox>(16)
    private val readyBoxes = ArrayList<TileHighlightBox>(16)
    private val outlineColor = Color()

    private fun collectHighlight(
        v: VisualTile,
        hoveredVisualId: Int,
        recommendedTileTypes: Set<Int>,
        hoverLiftFraction: Float,
        hoverScale: Float,
    ) {
        if (!v.tutorialOutline.isTutorialOutline()) return
        val xform = drawXform(v, hoveredVisualId, recommendedTileTypes, hoverLiftFraction, hoverScale)
        // Outlines are skipped while the tile is folded to a quarter of its width or less, so no
        // box hangs around an edge-on tile.
        if (xform.scaleX <= 0.25f) return
        highlightBoxes.add(
            TileHighlightBox(
                cx = xform.cx,
                cy = xform.cy,
                w = xform.w * xform.scaleX,
                h = xform.h,
                rotationDeg = v.current.rotationDeg,
                groupKey = v.tutorialGroupKey,
                glow = v.tutorialOutline,
            ),
        )
    }

    private fun collectReady(
        v: VisualTile,
        readyDiscardTypes: Set<Int>,
        hoveredVisualId: Int,
        recommendedTileTypes: Set<Int>,
        hoverLiftFraction: Float,
        hoverScale: Float,
    ) {
        if (!v.selectableHand || v.tileType !in readyDiscardTypes) return
        val xform = drawXform(v, hoveredVisualId, recommendedTileTypes, hoverLiftFraction, hoverScale)
        if (xform.scaleX <= 0.25f) return
        readyBoxes.add(
            TileHighlightBox(
                cx = xform.cx,
                cy = xform.cy,
                w = xform.w * xform.scaleX,
                h = xform.h,
                rotationDeg = v.current.rotationDeg,
                groupKey = 0,
                glow = TileFocusGlow.None,
            ),
        )
    }

    private fun drawXform(
        v: VisualTile,
        hoveredVisualId: Int,
        recommendedTileTypes: Set<Int>,
        hoverLiftFraction: Float,
        hoverScale: Float,
    ): DrawXform {
        val p = v.current
        val scaleX = faceScaleX(v.from, v.target, v.elapsed)
        val hovered = v.selectableHand && v.id == hoveredVisualId
        val recommended = v.selectableHand &&
            recommendedTileTypes.isNotEmpty() &&
            v.tileType in recommendedTileTypes
        var cx = p.x
        var cy = p.y
        var w = p.w
        var h = p.h
        if (hovered) {
            // The lift uses the unscaled height. A 40x54 tile rises 54 × 0.14 = 7.56 units and is
            // drawn at 43.2 × 58.32.
            cy += h * hoverLiftFraction
            w *= hoverScale
            h *= hoverScale
        } else if (recommended) {
            // Neutral tutor suggestion. It points at/asks for a tile, but it is not verified truth
            // and must not consume a color meaning like Prompt/Secondary/Deny.
            cy += h * hoverLiftFraction * 0.85f
            w *= 1.05f
            h *= 1.05f
        }
        return DrawXform(cx, cy, w, h, scaleX, hovered, recommended)
    }

    private fun drawOne(
        batch: SpriteBatch,
        drawer: TileDrawer,
        v: VisualTile,
        hoveredVisualId: Int,
        recommendedTileTypes: Set<Int>,
        hoverLiftFraction: Float,
        hoverScale: Float,
    ) {
        val xform = drawXform(v, hoveredVisualId, recommendedTileTypes, hoverLiftFraction, hoverScale)
        val cx = xform.cx
        val cy = xform.cy
        val w = xform.w
        val h = xform.h
        val scaleX = xform.scaleX
        val p = v.current

        // 객체 복사 없이 setColor로 밝기만 바꾼다.
        if (xform.hovered) {
            // This is a batch-wide tint. The reset below must run whenever any tint is set, or the
            // color spills into the next tiles.
            batch.setColor(1.12f, 1.12f, 0.92f, 1f)
        } else if (xform.recommended) {
            // 추천 패 시원 톤.
            batch.setColor(0.55f, 1.05f, 1.2f, 1f)
        }

        val glow = v.focusGlow
        when (glow) {
            TileFocusGlow.Soft -> drawer.drawGlow(
                batch, cx, cy, w, h, p.rotationDeg, scaleX,
                color = TileDrawer.FOCUS_GLOW_COLOR,
            )
            TileFocusGlow.Match -> drawer.drawGlow(
                batch, cx, cy, w, h, p.rotationDeg, scaleX,
                color = TileDrawer.MATCH_GLOW_COLOR,
                expand = 1.9f,
            )
            TileFocusGlow.WinDiscard -> {
                drawer.drawGlow(
                    batch, cx, cy, w, h, p.rotationDeg, scaleX,
                    color = Color(1f, 0.35f, 0f, 0.55f),
                    expand = 2.45f,
                )
                drawer.drawGlow(
                    batch, cx, cy, w, h, p.rotationDeg, scaleX,
                    color = TileDrawer.WIN_DISCARD_GLOW_COLOR,
                    expand = 2.05f,
                )
            }
            // WinHand는 손패 쪽 승리 상태 톤.
            TileFocusGlow.WinHand -> drawer.drawGlow(
                batch, cx, cy, w, h, p.rotationDeg, scaleX,
                color = TileDrawer.WIN_HAND_GLOW_COLOR,
                expand = 1.95f,
            )
            // 나머지 glow는 타일 패스에서 그리지 않는다.
            else -> {
            }
        }

        val isBottomRiverBright = glow == TileFocusGlow.Match || glow == TileFocusGlow.Soft || glow == TileFocusGlow.WinDiscard
        // 강 타일은 밝은 glow가 없으면 전체 타일을 살짝 어둡게 눌러 그린다.
        val bottomRiverDim = v.slotKey.kind == SlotKind.River && !isBottomRiverBright
        if (bottomRiverDim) {
            // This overrides a hover or recommendation tint on River tiles.
            batch.setColor(0.7f, 0.72f, 0.76f, 1f)
        }

        // Only types 0..33 have face art. Any other type, or a closed tile, is drawn as a back.
        if (p.open && v.tileType in 0..33) {
            drawer.drawOpen(batch, v.tileType, cx, cy, w, h, p.rotationDeg, scaleX, label = TileLabels.tagOrNull(v.tileType))
        } else {
            // 닫힌 타일(또는 알 수 없는 타입)은 뒷면 스프라이트로 그린다.
            drawer.drawClosed(batch, cx, cy, w, h, p.rotationDeg, scaleX)
        }

        // 틴트를 바꿨으면 원복한다.
        if (xform.hovered || xform.recommended || bottomRiverDim) {
            // One reset covers all three tint cases above.
            batch.setColor(Color.WHITE)
        }
    }

    /**
     * 드로우 패스 마지막에 튜토리얼 아웃라인과 대기 패 아웃라인을 그린다.
     * 펄스는 `Prompt`·`Secondary`에만 적용한다.
     */
    private fun drawFocusOutlines(
        batch: SpriteBatch,
        drawer: TileDrawer,
    ) {
        if (highlightBoxes.isNotEmpty()) {
            for (glow in TileFocusGlow.entries) {
                if (!glow.isTutorialOutline()) continue
                styleBoxes.clear()
                for (box in highlightBoxes) if (box.glow == glow) styleBoxes.add(box)
                if (styleBoxes.isEmpty()) continue
                // The pulse scales the outline between 0.78 (pulse 0) and 1.0 (pulse 1). Values
                // outside 0..1 are clamped.
                val pulse = if (glow == TileFocusGlow.Prompt || glow == TileFocusGlow.Secondary) {
                    (0.78f + promptPulse.coerceIn(0f, 1f) * 0.22f)
                } else {
                    1f
                }
                drawer.drawGlowOutlines(batch, styleBoxes, colorForGlow(glow), pulse)
            }
        }
        for (box in readyBoxes) {
            drawer.drawGlowOutline(
                batch,
                box.cx,
                box.cy,
                box.w,
                box.h,
                box.rotationDeg,
                TileDrawer.READY_GLOW_COLOR,
            )
        }
    }

    // 튜토 아웃라인 색 매핑. 새 `TileFocusGlow`를 추가할 때 여기와 `isTutorialOutline`를 같이 갱신.
    private fun colorForGlow(glow: TileFocusGlow): Color {
        // The returned Color is one shared instance that is rewritten on every call, so it must be
        // used before the next call.
        val src = when (glow) {
            TileFocusGlow.Prompt -> TileDrawer.PROMPT_GLOW_COLOR
            TileFocusGlow.Secondary -> TileDrawer.SECONDARY_GLOW_COLOR
            TileFocusGlow.Deny -> TileDrawer.DENY_GLOW_COLOR
            else -> return outlineColor
        }
        outlineColor.set(src)
        return outlineColor
    }

    data class SeededTile(
        val pose: TilePose,
        val tileType: Int,
        val seatIndex: Int,
        val slotKey: SlotKey,
        val selectableHand: Boolean = false,
    )
}
