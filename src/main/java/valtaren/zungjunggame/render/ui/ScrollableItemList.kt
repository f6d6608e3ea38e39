package valtaren.zungjunggame.render.ui

import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.scenes.scene2d.utils.ScissorStack
import valtaren.zungjunggame.render.assets.WhitePixel
import valtaren.zungjunggame.render.fonts.Fonts

/**
 * 뷰포트+스크롤 목록 2D widget.
 *
 * 씬이 인스턴스로 들고 [setItems]/[render](디스플레이 목록) 하고, 포인터 이벤트는
 * [contains]·[onScroll]·[onPointerDown]/[onPointerDrag]/[onPointerUp]로만 넘기며,
 * 탭으로 눌린 행의 [ListItem.id]가 필요할 뿐이다(히트 테스트는 코어가 내부에서).
 *
 * 선언 순서가 위→아래이고, 높이는 가변이 아니라 [rowHeight] 고정 + [rowGap] 간격이다.
 * 선택 상태와 [selectedId]는 코어가 소유, 스크롤은 씬이 소유.
 */
class ScrollableItemList : com.badlogic.gdx.utils.Disposable {
    private var items: List<ListItem> = emptyList()
    var selectedId: String? = null
        private set

    private var viewLeft = 0f
    private var viewBottom = 0f
    private var viewW = 0f
    private var viewH = 0f
    /** [bindFrame]이 [0, frameMaxScroll]로 클램프한 이번 프레임의 스크롤 오프셋과 그 최대값. */
    private var frameScrollY = 0f
    private var frameMaxScroll = 0f

    private val glyphLayout = GlyphLayout()
    private val clipBounds = com.badlogic.gdx.math.Rectangle()
    private val scissors = com.badlogic.gdx.math.Rectangle()
    private val scroll = VerticalScroll()
    private val scrollbar = VerticalScrollbar()

    // onPointerDown에서 기록한 눌림 좌표 — onPointerUp에서 탭 히트 테스트에 쓴다(없으면 NaN).
    private var pressX = Float.NaN
    private var pressY = Float.NaN

    /** 현재 스크롤 오프셋. */
    val scrollY: Float
        get() = frameScrollY

    /**
     * 뷰포트를 설정한다 — [contains]/[itemAt]이 이 영역으로 판정한다.
     */
    fun setViewport(left: Float, bottom: Float, width: Float, height: Float) {
        viewLeft = left; viewBottom = bottom; viewW = width; viewH = height
    }

    /**
     * 씬의 디스플레이 목록을 갈아 끼운다. [selectedId]는 줄 수 있으나 → 그 항목이 실제 있는
     * [ListItem.selectable]일 때만 받아들이고, 아니면(없음/비선택 헤더) 첫 선택 가능 항목으로 폴백(없으면
     * null). 목록·선택이 같으면 no-op. 바뀌면 끌고 있던 thumb 드래그를 끊고
     * (`scrollbar.clearDrag()`) [scroll]은 건드리지 않는다.
     */
    fun setItems(items: List<ListItem>, selectedId: String? = items.firstOrNull { it.selectable }?.id) {
        val nextSelected = when {
            // A requested id is kept only when it names a selectable row. Otherwise selection
            // falls back to the first selectable row, or null if there is none.
            selectedId != null && items.any { it.id == selectedId && it.selectable } -> selectedId
            else -> items.firstOrNull { it.selectable }?.id
        }
        // A structurally equal list with the same selection is a no-op, so a thumb drag in
        // progress survives re-submitting the same items every frame.
        if (this.items == items && this.selectedId == nextSelected) return
        this.items = items
        this.selectedId = nextSelected
        scrollbar.clearDrag()
    }

    fun select(id: String?) {
        // An unknown or non-selectable id is ignored. Null clears the selection.
        if (id != null && items.none { it.id == id && it.selectable }) return
        selectedId = id
    }

    /**
     * [id] 항목이 뷰포트에 온전히 들어오도록 필요한 만큼만 스크롤한 결과 오프셋을 돌려준다 — 항목
     * 크기가 뷰포트보다 크면 그 항목의 위쪽 가장자리가 먼저 보이게 맞춘다. 항목이 이미 들어와 있으면
     * [current]를 그대로 돌려준다. 클램프는 [0,maxScroll]까지 한다.
     */
    fun revealOffset(id: String? = selectedId, current: Float): Float {
        val target = id ?: return current
        val idx = items.indexOfFirst { it.id == target }
        // A missing id, or a viewport of 1 unit or less, leaves the offset unchanged.
        if (idx < 0 || viewH <= 1f) return current
        val stride = rowHeight() + rowGap()
        val maxScroll = kotlin.math.max(0f, contentHeight() - viewH)
        val offset = current.coerceIn(0f, maxScroll)
        val top = idx * stride
        val bottom = top + rowHeight()
        val visBottom = offset + viewH
        val next = when {
            // A row at least as tall as the viewport aligns its top edge, so its beginning is what
            // shows.
            bottom - top >= viewH -> top
            top < offset -> top
            // Scroll only far enough that the row's bottom edge meets the viewport bottom.
            // Example: viewH 300, row bottom 370 gives offset 70.
            bottom > visBottom -> bottom - viewH
            else -> offset
        }
        return next.coerceIn(0f, maxScroll)
    }

    /** 포인터가 이 위젯 영역 안에 있는가(스크롤 범위·히트 판정). */
    fun contains(worldX: Float, worldY: Float): Boolean =
        worldX >= viewLeft && worldX <= viewLeft + viewW && worldY >= viewBottom && worldY <= viewBottom + viewH

    /**
     * 휠을 한 단계 소비해 새 스크롤 오프셋을 돌려준다.
     */
    fun onScroll(amountY: Float): Float {
        // The result is clamped again here, so the offset stays in [0, frameMaxScroll] whatever
        // the wheel step returns.
        frameScrollY = scroll.wheel(amountY, frameScrollY, frameMaxScroll).coerceIn(0f, frameMaxScroll)
        return frameScrollY
    }

    /**
     * 이 위젯이 소유한 제스처를 즉시 끊는다. 스크롤 오프셋 자체는 유지되고, 드래그·fling·스크롤바
     * 잡기·이전 다운 좌표만 지운다.
     */
    fun cancelGesture() {
        scroll.cancel()
        scrollbar.clearDrag()
        pressX = Float.NaN
        pressY = Float.NaN
    }

    /** 포인터 다운 — 스크롤바 위면 thumb 드래그, 아니면 목록 드래그/탭 판정을 시작한다. */
    fun onPointerDown(worldX: Float, worldY: Float) {
        // Clears any earlier press, fling or thumb grab first, so a down outside the viewport
        // still ends the previous gesture.
        cancelGesture()
        if (!contains(worldX, worldY)) return
        pressX = worldX
        pressY = worldY
        // The scrollbar gets the first chance. A non-null offset means the thumb (or track) took
        // the press, and list dragging does not start.
        val off = scrollbar.beginDrag(worldX, worldY, frameScrollY, frameMaxScroll)
        if (off != null) {
            frameScrollY = off.coerceIn(0f, frameMaxScroll)
            return
        }
        scroll.beginDrag(worldY, frameScrollY)
    }

    /** 누르고 끄는 중 — 포인터 y좌표로 thumb 또는 목록을 끌어 새 오프셋을 돌려준다. */
    fun onPointerDrag(worldY: Float): Float {
        val off = if (scrollbar.isDragging) scrollbar.dragTo(worldY, frameScrollY, frameMaxScroll) else scroll.dragTo(worldY, frameMaxScroll)
        frameScrollY = off.coerceIn(0f, frameMaxScroll)
        return frameScrollY
    }

    val isFlinging: Boolean get() = scroll.isFlinging
    val isCoasting: Boolean get() = scroll.isCoasting

    fun advance(deltaSec: Float): Float {
        frameScrollY = scroll.advance(deltaSec, frameScrollY, frameMaxScroll).coerceIn(0f, frameMaxScroll)
        return frameScrollY
    }

    /**
     * 포인터 업 — 스크롤바 thumb 드래그 중이었다면 끝내기만 하고(선택/히트 없음)
     * 바로 [PointerUpResult]를 돌려준다. 아니면 [VerticalScroll]에 드래그가 끝났음을 알리고
     * 드래그가 아니었을 때에 한해 히트 테스트로 선택한다. 드래그였으면 반환값에 현재 스크롤
     * 오프셋도 함께 담는다.
     */
    fun onPointerUp(): PointerUpResult {
        // A thumb drag takes the whole gesture: the list scroll is cancelled and the press point
        // is dropped, so the release never becomes a tap.
        if (scrollbar.isDragging) {
            scrollbar.endDrag()
            scroll.cancel()
            pressX = Float.NaN
            pressY = Float.NaN
            return PointerUpResult(wasDrag = true, settledScrollOffset = frameScrollY)
        }
        val wasDrag = scroll.endDrag()
        val x = pressX; val y = pressY
        pressX = Float.NaN; pressY = Float.NaN
        // A drag, or an up with no recorded down, selects nothing. The offset is only returned
        // after a drag, because only then did the scroll move.
        if (wasDrag || x.isNaN() || y.isNaN()) return PointerUpResult(wasDrag = wasDrag, settledScrollOffset = if (wasDrag) frameScrollY else null)
        val selectedId = itemAt(x, y) ?: return PointerUpResult(wasDrag = false)
        this.selectedId = selectedId
        return PointerUpResult(wasDrag = false, selectedId = selectedId)
    }

    /**
     * 월드 좌표 → [ListItem.id], 히트 없음/비선택 항목/스크롤바 거터면 null. 선언 순서대로
     * 정렬하므로 첫 항목이 뷰포트 맨 위다.
     */
    fun itemAt(worldX: Float, worldY: Float): String? {
        if (!contains(worldX, worldY)) return null
        if (items.isEmpty()) return null
        // The scrollbar gutter on the right edge never hits a row, so a tap there cannot select an
        // item.
        if (worldX >= viewLeft + viewW - VerticalScrollbar.gutterWidth()) return null
        val rowH = rowHeight()
        val gap = rowGap()
        val stride = rowH + gap
        // Distance below the viewport top, shifted by the scroll offset, so 0 is the top edge of
        // the first row. Example: viewH 300, scroll 40, pointer 100 below the top gives 140.
        val yFromContentTop = (viewBottom + viewH - worldY) + frameScrollY
        if (yFromContentTop < 0f) return null
        // Index by whole strides of row plus gap. With rowH 32 and gap 2, a y of 140 lands in
        // stride 4, 4 units into that row.
        val idx = (yFromContentTop / stride).toInt()
        if (idx !in items.indices) return null
        val withinStride = yFromContentTop - idx * stride
        // A point in the gap below a row belongs to no row, so it returns null instead of the next
        // row.
        if (withinStride > rowH) return null
        return items[idx].takeIf { it.selectable }?.id
    }

    // 배치는 열려 있어야 한다. 폭이나 높이가 1 이하이면 그리지 않는다.
    fun render(
        batch: SpriteBatch,
        camera: Camera,
        left: Float,
        bottom: Float,
        width: Float,
        height: Float,
        scrollY: Float,
        pointerWorldX: Float = Float.NaN,
        pointerWorldY: Float = Float.NaN,
    ) {
        // 같은 좌표 공간으로 runtime viewport를 다시 묶는다. 코어 렌더러만 단독으로 호출된 경우에도
        // contains/itemAt/스크롤 제스처가 방금 그려진 것과 같은 bounds를 쓰게 한다.
        bindFrame(left, bottom, width, height, scrollY)
        if (width <= 1f || height <= 1f) return
        Fonts.ensureCreated()
        val px = whitePixel()
        val titleFont = Fonts.button
        val numberFont = Fonts.small
        val rowH = rowHeight()
        val gap = rowGap()
        val contentH = contentHeight()

        // Flush before pushing the scissor so sprites batched earlier are not clipped. Flush again
        // before popping so the rows are drawn clipped.
        batch.flush()
        clipBounds.set(left, bottom, width, height)
        // The scissor rectangle is derived from the camera and the batch transform, so the clip
        // follows the same coordinate space as the drawing.
        ScissorStack.calculateScissors(camera, batch.transformMatrix, clipBounds, scissors)
        val scissorOn = ScissorStack.pushScissors(scissors)

        val gutter = VerticalScrollbar.gutterWidth()
        val padX = Fonts.px(8f)
        val indentStep = Fonts.px(12f)
        val accentW = kotlin.math.max(2f, Fonts.px(2.5f))
        val rowsW = (width - gutter).coerceAtLeast(Fonts.px(24f))
        // rowTop starts above the viewport top by the scroll offset. Rows are laid out top-down,
        // and the loop steps down by rowH plus gap each time.
        var rowTop = bottom + height + frameScrollY
        // 목록이나 스크롤바를 끄는 중에는 호버를 표시하지 않는다.
        val hoverId = if (pointerWorldX.isNaN() || pointerWorldY.isNaN() || scroll.isDrag || scrollbar.isDragging) null else itemAt(pointerWorldX, pointerWorldY)
        for (item in items) {
            val rowBottom = rowTop - rowH
            // Only rows overlapping the viewport vertically are drawn. rowTop still advances for
            // every item, so later rows keep their positions.
            if (rowBottom < bottom + height && rowTop > bottom) {
                val isSelected = item.selectable && item.id == selectedId
                val isHovered = item.selectable && item.id == hoverId
                val level = item.level.coerceAtLeast(0)
                val indent = level * indentStep
                val rowLeft = left + padX * 0.35f + indent
                val rowW = (rowsW - padX * 0.7f - indent).coerceAtLeast(Fonts.px(24f))

                when {
                    item.selectable && isSelected -> {
                        batch.setColor(ACCENT_SELECTED)
                        val accentPadY = Fonts.px(4f)
                        batch.draw(px, rowLeft, rowBottom + accentPadY, accentW, (rowH - accentPadY * 2f).coerceAtLeast(accentW))
                        batch.setColor(Color.WHITE)
                    }
                    !item.selectable -> {
                        batch.setColor(0.75f, 0.85f, 0.7f, 0.18f)
                        val underline = kotlin.math.max(1f, Fonts.px(1.2f))
                        batch.draw(px, rowLeft, rowBottom + Fonts.px(4f), rowW, underline)
                        batch.setColor(Color.WHITE)
                    }
                }

                // Selectable rows shift their text right by the accent bar width, so selected and
                // unselected labels line up.
                val textLeft = rowLeft + padX + if (item.selectable) accentW else 0f
                val baseline = rowBottom + rowH * 0.5f
                var cursorX = textLeft
                val number = item.number
                if (!number.isNullOrEmpty()) {
                    glyphLayout.setText(numberFont, number)
                    numberFont.setColor(numberColor(item, isSelected, isHovered))
                    numberFont.draw(batch, number, cursorX, baseline + glyphLayout.height * 0.5f)
                    numberFont.setColor(Color.WHITE)
                    cursorX += glyphLayout.width + Fonts.px(6f)
                }
                if (item.label.isNotEmpty()) {
                    glyphLayout.setText(titleFont, item.label)
                    val labelColor = when {
                        !item.selectable -> HEADER_LABEL
                        isSelected -> LABEL_SELECTED
                        isHovered -> LABEL_HOVER
                        else -> LABEL_IDLE
                    }
                    titleFont.setColor(labelColor)
                    titleFont.draw(batch, item.label, cursorX, baseline + glyphLayout.height * 0.5f)
                    titleFont.setColor(Color.WHITE)
                }
            }
            rowTop = rowBottom - gap
        }

        batch.flush()
        if (scissorOn) ScissorStack.popScissors()

        // The scrollbar is drawn after the scissor is popped, so it sits outside the list clip.
        val geom = scrollbar.layout(left, bottom, width, height, contentH, frameScrollY, frameMaxScroll)
        if (geom != null) scrollbar.draw(batch, px, geom, pointerWorldX, pointerWorldY)
    }

    /**
     * draw 없이 다음 pointer/scroll callback이 사용할 viewport와 스크롤 범위를 등록한다.
     */
    fun bindFrame(left: Float, bottom: Float, width: Float, height: Float, scrollY: Float) {
        setViewport(left, bottom, width, height)
        // A degenerate viewport resets the scroll to 0 and clears the scrollbar, so later pointer
        // calls see no scroll range.
        if (width <= 1f || height <= 1f) {
            scrollbar.clear()
            frameScrollY = 0f
            frameMaxScroll = 0f
            return
        }
        val contentH = contentHeight()
        // Maximum scroll is the content overflow, never negative. Example: 10 rows of 32 with gap
        // 2 is 338, and in a 300-high viewport that gives 38.
        frameMaxScroll = kotlin.math.max(0f, contentH - height)
        frameScrollY = scrollY.coerceIn(0f, frameMaxScroll)
        scrollbar.layout(left, bottom, width, height, contentH, frameScrollY, frameMaxScroll)
    }

    /**
     * Rows are at least 32 px tall, or the button font line height plus 10 if that is larger. If
     * the font cannot load, a 22 line height is assumed.
     */
    private fun rowHeight(): Float = kotlin.math.max(
        Fonts.px(32f),
        Fonts.px(10f) + runCatching {
            Fonts.ensureCreated(); Fonts.button.lineHeight
        }.getOrDefault(Fonts.px(22f)),
    )

    private fun rowGap(): Float = Fonts.px(2f)

    private fun contentHeight(): Float =
        if (items.isEmpty()) 0f else (items.size * rowHeight() + (items.size - 1).coerceAtLeast(0) * rowGap())

    private fun numberColor(item: ListItem, selected: Boolean, hovered: Boolean): Color =
        when (item.statusTint) {
            null -> when {
                !item.selectable -> NUMBER_HEADER
                selected -> NUMBER_SELECTED
                hovered -> NUMBER_HOVER
                else -> NUMBER_IDLE
            }
            // Status tints override the normal number palette and only switch to a brighter shade
            // on hover or selection.
            ListItemStatusTint.Muted -> if (hovered || selected) STATUS_MUTED_HOT else STATUS_MUTED
            ListItemStatusTint.Warm -> if (hovered || selected) STATUS_WARM_HOT else STATUS_WARM
            ListItemStatusTint.Success -> if (hovered || selected) STATUS_SUCCESS_HOT else STATUS_SUCCESS
        }

    /** [render]가 쓰는 흰색 픽셀 텍스처. */
    private fun whitePixel(): Texture = WhitePixel.get()

    override fun dispose() {
        scrollbar.clear()
    }

    /**
     * [onPointerUp]의 결과. [wasDrag]==true면 스크롤만 됐고 선택은 없다([selectedId] null).
     * 히트 없는 비-드래그 포인터업에서도 [selectedId]는 null이다. [settledScrollOffset]는 드래그였을 때
     * 씬이 자기 화면 필드에 되돌려 넣을 새 오프셋이다.
     */
    data class PointerUpResult(
        val wasDrag: Boolean,
        val selectedId: String? = null,
        val settledScrollOffset: Float? = null,
    )

    companion object {
        // 이 위젯이 쓰는 팔레트.
        private val NUMBER_IDLE = Color(0.62f, 0.78f, 0.70f, 0.88f)
        private val NUMBER_HOVER = Color(0.72f, 0.86f, 0.76f, 0.95f)
        private val NUMBER_SELECTED = Color(0.85f, 0.94f, 0.72f, 1f)
        private val NUMBER_HEADER = Color(0.72f, 0.86f, 0.78f, 0.95f)

        private val STATUS_MUTED = Color(0.55f, 0.60f, 0.58f, 0.75f)
        private val STATUS_MUTED_HOT = Color(0.70f, 0.74f, 0.72f, 0.9f)
        private val STATUS_WARM = Color(0.92f, 0.72f, 0.35f, 0.95f)
        private val STATUS_WARM_HOT = Color(1f, 0.82f, 0.45f, 1f)
        private val STATUS_SUCCESS = Color(0.45f, 0.82f, 0.55f, 0.95f)
        private val STATUS_SUCCESS_HOT = Color(0.55f, 0.92f, 0.62f, 1f)

        private val LABEL_IDLE = Color(0.90f, 0.90f, 0.86f, 0.92f)
        private val LABEL_HOVER = Color(0.98f, 0.97f, 0.90f, 1f)
        private val LABEL_SELECTED = Color(1f, 0.96f, 0.82f, 1f)

        private val ACCENT_SELECTED = Color(1f, 0.92f, 0.45f, 0.85f)

        /** 헤더(선택 불가 항목) 라벨 색 — 호버/선택 구분이 없다. */
        private val HEADER_LABEL = Color(0.82f, 0.88f, 0.80f, 0.95f)
    }
}
