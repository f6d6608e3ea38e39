@file:JvmName("RatingChartAreaKt")

package valtaren.zungjunggame.features.ratinghistory

import com.badlogic.gdx.graphics.g2d.BitmapFont

import valtaren.zungjunggame.render.fonts.Fonts
import valtaren.zungjunggame.ui.Rect

/**
 * Insets the plot and reserves two font-derived gutters:
 *
 * * a bottom gutter fits one axis-label row plus a chart-to-label gap; and
 * * a right value gutter fits `-00000` plus a gap.
 *
 * Width and height never drop below one pixel.
 */
fun ratingChartArea(plot: Rect, font: BitmapFont): RatingChartArea {
    val chartGap = Fonts.px(CHART_INSET_DP)
    val timeRow = font.capHeight + Fonts.px(CHART_TIME_GAP_DP)
    // The widest expected label, "-00000", sizes the right value gutter so no rating label is
    // clipped.
    val priceColumn = Fonts.textWidth(font, RATING_LABEL_SAMPLE) + Fonts.px(CHART_LABEL_GAP_DP)
    val left = plot.left + chartGap
    // The bottom sits above the inset and the axis-label row, so labels draw below the plot.
    val bottom = plot.bottom + chartGap + timeRow
    return RatingChartArea(
        left = left,
        bottom = bottom,
        width = (plot.width - 2f * chartGap - priceColumn).coerceAtLeast(1f),
        height = (plot.top - chartGap - bottom).coerceAtLeast(1f),
    )
}

const val CHART_INSET_DP = 5f
const val CHART_LABEL_GAP_DP = 7f
const val CHART_TIME_GAP_DP = 6f
const val RATING_LABEL_SAMPLE = "-00000"
