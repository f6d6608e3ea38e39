/*
 * Holds the shared colours for tutorial quiz drawing and maps a result mark to an outline colour.
 * QuizOptionPresenter uses markGlowColor for tile outlines and bin labels, while QuizTableChip
 * reads the mark colours directly for chip rims.
 */
package valtaren.zungjunggame.features.tutorial

import com.badlogic.gdx.graphics.Color

import valtaren.zungjunggame.render.TableFelt
import valtaren.zungjunggame.tutorial.QuizOptionMark

/** 튜토리얼 퀴즈 — [valtaren.zungjunggame.render.TableFelt]와 동일 톤의 저자극 색. */
internal object QuizPalette {
    val felt = TableFelt.color

    val feltDark = TableFelt.dark

    val ivory = Color(0.96f, 0.94f, 0.88f, 1f)

    val gold = Color(1f, 0.92f, 0.45f, 1f)

    val failRed = Color(1f, 0.55f, 0.45f, 1f)

    /** 정답·선택지 적중. */
    val correctGreen = Color(0.42f, 0.92f, 0.52f, 1f)

    /** 과하게 켠 선택지(오탐). */
    val falsePositiveRed = Color(1f, 0.42f, 0.38f, 0.95f)

    /** 놓친 정답. */
    val missAmber = Color(0.45f, 0.82f, 1f, 0.92f)

    fun markGlowColor(mark: QuizOptionMark?): Color? =
        when (mark) {
            // Copying keeps the shared correctGreen at full alpha while the glow uses 0.95; the
            // other marks return the shared instances themselves, so callers must not modify the
            // returned colour.
            QuizOptionMark.Hit -> correctGreen.cpy().apply { a = 0.95f }
            QuizOptionMark.FalsePositive -> falsePositiveRed
            QuizOptionMark.Miss -> missAmber
            QuizOptionMark.Idle, null -> null
        }
}
