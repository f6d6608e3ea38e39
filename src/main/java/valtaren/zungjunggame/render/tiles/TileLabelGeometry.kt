package valtaren.zungjunggame.render.tiles

import kotlin.math.min

/**
 * 타일 라벨 배치 기하 — [TileLabels] 로 얻은 라벨을 타일 어느 위치에 어떤 크기로 놓을지.
 *
 *  - 폭 28% — 라벨이 타일 폭의 28% 를 넘지 않는다.
 *  - 높이 15% — 라벨이 타일 높이의 15% 를 넘지 않는다.
 *  - 비율은 타일 크기에 따라 그대로 스케일된다.
 *  - 인셋: 타일 좌 9%, 상 7%.
 */
object TileLabelGeometry {

    /** 가로 상한 (타일 폭 대비). */
    const val MAX_WIDTH_FRACTION = 0.28f

    /** 세로 상한 (타일 높이 대비). */
    const val MAX_HEIGHT_FRACTION = 0.15f

    /** 인셋 (타일 폭/높이 대비) — 라벨 좌·상 모서리 위치. */
    const val INSET_X_FRACTION = 0.09f
    const val INSET_Y_FRACTION = 0.07f

    /** 최소 잉크 높이 (design px). */
    const val MIN_INK_HEIGHT_DESIGN_PX = 3f

    /**
     * 라벨 면을 배치한다. 타일·잉크 크기가 0 이하이거나 라벨이 너무 작아지면 `null`.
     * 반환 좌표는 타일 중심 기준 로컬 좌표의 라벨 좌·상 모서리.
     *
     * @param tileW 타일 면 폭 (월드).
     * @param tileH 타일 면 높이 (월드).
     * @param face 라벨 [LabelFace] (잉크 크기).
     * @param minInkHeight 배치된 잉크 높이의 최소값 (월드).
     */
    fun place(
        tileW: Float,
        tileH: Float,
        face: LabelFace,
        minInkHeight: Float,
    ): LabelPlacement? {
        if (tileW <= 0f || tileH <= 0f) return null
        if (face.inkW <= 0f || face.inkH <= 0f) return null

        // The tighter of the two caps wins. For example, a 100x140 tile with ink 50x20 gives
        // min(28/50, 21/20) = 0.56, so the label is 28x11.2.
        val scale = min(
            tileW * MAX_WIDTH_FRACTION / face.inkW,
            tileH * MAX_HEIGHT_FRACTION / face.inkH,
        )
        // This can still trigger if a fraction or a division yields a non-positive or NaN result;
        // NaN also fails the later comparison only if it is below minInkHeight.
        if (scale <= 0f) return null

        val widthWorld = face.inkW * scale
        val heightWorld = face.inkH * scale
        // Labels that would shrink below minInkHeight are dropped rather than drawn unreadably
        // small.
        if (heightWorld < minInkHeight) return null

        val inkLeftLocal = -tileW / 2f + tileW * INSET_X_FRACTION
        // y grows upward here: top is half the height minus the inset. For tileH 140 that is 70 -
        // 9.8 = 60.2.
        val inkTopLocal = tileH / 2f - tileH * INSET_Y_FRACTION

        return LabelPlacement(inkLeftLocal, inkTopLocal, widthWorld, heightWorld, scale)
    }
}
