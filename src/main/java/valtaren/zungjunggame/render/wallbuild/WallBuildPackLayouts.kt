package valtaren.zungjunggame.render.wallbuild

import valtaren.zungjunggame.render.fonts.Fonts
import kotlin.math.min

/**
 * 수업형 벽 패(wall-build lesson)의 정적 레이아웃 함수 모음.
 *
 * - [layoutFaces] — 36 type 을 4 행(9, 9, 9, 7)으로, 각 type 의 네 copy 를 한 자리에.
 * - [layoutCopies] — 각 그룹의 copy 마다 한 행씩, 16 행. 영역 또는 정사각 안.
 * - [layoutFaceDown] — [layoutCopies] 와 같은 행 배치를 판 mm 크기로 맞춰 face-down 으로.
 *
 * 결과는 caller 가 `setTarget(tileIndex, cx, cy, w, h, rot, open)` 콜백으로 받는다.
 * tileIndex 는 `tileType*4 + copyIndex` (0..135).
 */
internal object WallBuildPackLayouts {

    /** caller 가 구현 — pose 한 장을 자기 배열에 기록. */
    fun interface TargetSink {
        fun setTarget(tileIndex: Int, cx: Float, cy: Float, w: Float, h: Float, rot: Float, open: Boolean)
    }

    /** 9+9+9+7 group sizes. */
    private val groupLens = intArrayOf(9, 9, 9, 7)
    /** 각 그룹의 첫 tile type. */
    private val groupFirst = intArrayOf(0, 9, 18, 27)

    /**
     * Faces 단계 — 그룹마다 한 행. 같은 type 의 네 copy 가 한 좌표에 겹치며, open=true.
     */
    fun layoutFaces(
        areaLeft: Float,
        areaBottom: Float,
        areaW: Float,
        areaH: Float,
        tileAspect: Float,
        setTarget: TargetSink,
    ) {
        val pad  = Fonts.px(4f)
        val gapX = Fonts.px(3f)
        val gapY = Fonts.px(5f)

        // 4 groups ⇒ 4 rows, widest group = 9 cols.
        val rows = 4
        val maxCols = 9
        val availW = areaW - pad * 2f
        val availH = areaH - pad * 2f
        // Tile height is the smaller of the width-limited and height-limited fits, so the 9-wide,
        // 4-row block fits both ways.
        val tileH = fitRows(availW, availH, maxCols, rows, gapX, gapY, tileAspect)
        val tileW = tileH * tileAspect
        val blockH = rows * tileH + (rows - 1) * gapY
        // 블록을 영역 세로 중앙에 두고 맨 위 행의 중심.
        val topCy = areaBottom + (areaH - blockH) * 0.5f + blockH - tileH * 0.5f

        for (g in 0..3) {
            val len = groupLens[g]
            val first = groupFirst[g]
            // 한 그룹의 한 행만큼 타일들이 차지하는 너비 — 행 안에서의 중앙 정렬.
            val rowW = len * tileW + (len - 1) * gapX
            // Centres each row horizontally; the 7-wide honour group gets wider margins than the
            // 9-wide groups.
            val rowOriginX = areaLeft + (areaW - rowW) * 0.5f + tileW * 0.5f
            val cy = topCy - g * (tileH + gapY)
            for (r in 0 until len) {
                val t = first + r
                val cx = rowOriginX + r * (tileW + gapX)
                // 같은 type 의 네 copy 를 한 좌표에 겹쳐 둔다.
                for (copy in 0 until 4) {
                    // Tile index is type*4 + copy, so copies 0..3 of one type share this pose.
                    setTarget.setTarget(t * 4 + copy, cx, cy, tileW, tileH, 0f, true)
                }
            }
        }
    }

    /**
     * Copies 단계 — 각 그룹의 copy 마다 한 행, 16 행 × 최대 9 열.
     *
     * `inSquare == true` 면 주어진 정사각 안에, 아니면 주어진 영역 안에 펼친다.
     */
    fun layoutCopies(
        areaLeft: Float,
        areaBottom: Float,
        areaW: Float,
        areaH: Float,
        inSquare: Boolean,
        open: Boolean,
        tileAspect: Float,
        squareLeft: Float = 0f,
        squareBottom: Float = 0f,
        squareSide: Float = 0f,
        setTarget: TargetSink,
    ) {
        val pad  = Fonts.px(if (inSquare) 8f else 4f)
        val gapX = Fonts.px(2f)
        val gapY = Fonts.px(2.5f)

        // 4 groups × 4 copies = 16 rows, widest group = 9 cols.
        val totalRows = 16
        val maxCols = 9

        val boxL: Float
        val boxB: Float
        val boxW: Float
        val boxH: Float
        if (inSquare) {
            boxL = squareLeft + pad
            boxB = squareBottom + pad
            // The floor of 4 keeps the box positive when the padding exceeds the square side.
            boxW = (squareSide - 2 * pad).coerceAtLeast(4f)
            boxH = boxW
        } else {
            boxL = areaLeft + pad
            boxB = areaBottom + pad
            boxW = (areaW - 2 * pad).coerceAtLeast(4f)
            boxH = (areaH - 2 * pad).coerceAtLeast(4f)
        }
        val tileH = fitRows(boxW, boxH, maxCols, totalRows, gapX, gapY, tileAspect)
        val tileW = tileH * tileAspect

        placeCopyRows(boxL, boxB, boxW, boxH, tileW, tileH, gapX, gapY, open, setTarget)
    }

    /**
     * [layoutCopies] 와 같은 16 행 배치를 face-down (open=false) 으로.
     * 타일 크기와 간격은 판 크기(tableMm)에 대한 정사각 픽셀 비율로 정한다.
     */
    fun layoutFaceDown(
        squareLeft: Float,
        squareBottom: Float,
        squareSide: Float,
        tableMm: Float,
        tileMm: Float,
        tileAspect: Float,
        setTarget: TargetSink,
    ) {
        // The floor avoids a zero scale, and division by zero gives infinity rather than a usable
        // scale; tableMm must be positive.
        val pxPerMm = (squareSide / tableMm).coerceAtLeast(1e-4f)
        // Tile size comes from millimetres, not from fitting, so 16 rows may overflow the square
        // when tiles are large.
        val tileH = tileMm * pxPerMm
        val tileW = tileH * tileAspect
        // 정사각 전체를 배치 영역으로.
        val availH = squareSide
        val availW = squareSide
        val gapX = pxPerMm * 1.5f
        val gapY = pxPerMm * 1.5f
        placeCopyRows(
            boxL = squareLeft,
            boxB = squareBottom,
            boxW = availW,
            boxH = availH,
            tileW = tileW, tileH = tileH,
            gapX = gapX, gapY = gapY,
            open = false,
            setTarget = setTarget,
        )
    }

    /**
     * 그룹마다 copy 0..3 을 한 행씩, 위에서 아래로 16 행. 블록은 상자 세로 중앙, 각 행은 가로 중앙.
     */
    private fun placeCopyRows(
        boxL: Float, boxB: Float, boxW: Float, boxH: Float,
        tileW: Float, tileH: Float,
        gapX: Float, gapY: Float,
        open: Boolean,
        setTarget: TargetSink,
    ) {
        val totalRows = 16
        val blockH = totalRows * tileH + (totalRows - 1) * gapY
        // Same vertical centring as layoutFaces, over 16 rows.
        val topCy = boxB + (boxH - blockH) * 0.5f + blockH - tileH * 0.5f

        // 4 groups × 4 copy rows = 16 rows.
        var rowIdx = 0
        for (g in 0..3) {
            val len = groupLens[g]
            val first = groupFirst[g]
            // Rows run group by group: the four copy rows of group 0 come first, then group 1, and
            // so on.
            for (copy in 0..3) {
                val rowW = len * tileW + (len - 1) * gapX
                val rowOriginX = boxL + (boxW - rowW) * 0.5f + tileW * 0.5f
                // rowIdx keeps counting across groups, so each of the 16 rows sits one pitch below
                // the previous.
                val cy = topCy - rowIdx * (tileH + gapY)
                for (r in 0 until len) {
                    val t = first + r
                    val cx = rowOriginX + r * (tileW + gapX)
                    setTarget.setTarget(t * 4 + copy, cx, cy, tileW, tileH, 0f, open)
                }
                rowIdx++
            }
        }
    }

    /**
     * cols 열 × rows 행이 영역 (areaW × areaH) 안에 들어가도록 tileH 를 맞춘다.
     * 폭·높이 기준 중 더 작은 쪽, 최소 4. 입력이 비정상이면 8.
     */
    private fun fitRows(
        areaW: Float, areaH: Float,
        cols: Int, rows: Int,
        gapX: Float, gapY: Float,
        tileAspect: Float,
    ): Float {
        // Degenerate input yields a fixed height of 8 instead of a negative or infinite one.
        if (cols <= 0 || rows <= 0 || areaW <= 0f || areaH <= 0f) return 8f
        // Width available per column, minus gaps, converted to height by the aspect; tileAspect is
        // width over height.
        val hFromW = ((areaW - (cols - 1) * gapX) / cols) / tileAspect
        val hFromH = (areaH - (rows - 1) * gapY) / rows
        // Never below 4, even if that overflows the area.
        return min(hFromW, hFromH).coerceAtLeast(4f)
    }
}
