package valtaren.zungjunggame.render.wallbuild

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import valtaren.zungjunggame.platform.newRandom
import valtaren.zungjunggame.render.tiles.TileEasing
import valtaren.zungjunggame.render.ui.UiPlate

/**
 * 벽 쌓기 레슨의 주사위 두 개 — 굴림 애니메이션과 드로잉.
 *
 * 최종 눈([faceA], [faceB])은 [startRoll] 시점에 정해지고, 굴러가는 동안에는 화면의 눈만 바뀐다.
 */
internal class DiceRollView {

    /** 주사위 하나의 굴림 상태. */
    private class Die {
        var face = 0
        var shownFace = 0
        var elapsed = 0f
        var duration = 0f
        var flickerElapsed = 0f
        var fromDx = 0f
        var fromDy = 0f

        val atRest: Boolean get() = elapsed >= duration
    }

    private val rng = newRandom()
    private val dieA = Die()
    private val dieB = Die()

    var visible = false
        private set

    /** 두 주사위가 모두 멈췄는지 (보이지 않으면 false). */
    val allAtRest: Boolean get() = visible && dieA.atRest && dieB.atRest

    /** 첫 주사위의 최종 눈 (1..6), 굴린 적 없으면 0. */
    val faceA: Int get() = dieA.face

    /** 둘째 주사위의 최종 눈 (1..6), 굴린 적 없으면 0. */
    val faceB: Int get() = dieB.face

    val faceSum: Int get() = faceA + faceB

    private val body = Color(0.96f, 0.94f, 0.88f, 1f)
    private val rim = Color(0.35f, 0.3f, 0.25f, 1f)
    private val pipDark = Color(0.12f, 0.12f, 0.14f, 1f)
    private val pipRed = Color(0.8f, 0.12f, 0.1f, 1f)

    /** 숨기고 눈을 0 으로. */
    fun reset() {
        visible = false
        for (d in arrayOf(dieA, dieB)) {
            // A zero duration makes atRest true, but allAtRest stays false because visible is
            // false. Face 0 makes drawDie skip the die.
            d.face = 0; d.shownFace = 0
            d.elapsed = 0f; d.duration = 0f
            d.flickerElapsed = 0f
            d.fromDx = 0f; d.fromDy = 0f
        }
    }

    /** 새 눈을 정하고 굴림 시작. 두 주사위는 조금 다른 시간에 멈춘다. */
    fun startRoll() {
        visible = true
        start(dieA, ROLL_DURATION_SEC)
        // Die B lands 0.18 s after die A (1.08 s against 0.9 s), so allAtRest turns true only once
        // B has landed.
        start(dieB, ROLL_DURATION_SEC + 0.18f)
    }

    private fun start(d: Die, duration: Float) {
        // nextInt's upper bound is exclusive, so faces fall in 1..6. The shown face is drawn on
        // its own and need not match the final face while rolling.
        d.face = rng.nextInt(1, 7)
        d.shownFace = rng.nextInt(1, 7)
        d.elapsed = 0f
        d.duration = duration
        d.flickerElapsed = 0f
        // Start offset in die sizes: from below-left or below-right of the rest spot.
        d.fromDx = (rng.nextFloat() * 2f - 1f) * 2.5f
        d.fromDy = -1.5f - rng.nextFloat() * 1.5f
    }

    /** 굴리지 않고 주어진 눈으로 멈춘 상태를 표시. */
    fun showSettled(a: Int, b: Int) {
        visible = true
        dieA.face = a
        dieB.face = b
        snapToRest()
    }

    /** 굴림을 즉시 끝내고 최종 눈을 보인다. */
    fun snapToRest() {
        for (d in arrayOf(dieA, dieB)) {
            // Setting elapsed to duration marks the die at rest. A die that was never rolled has
            // duration 0 and is already at rest.
            d.elapsed = d.duration
            d.shownFace = d.face
        }
    }

    fun update(dtSec: Float) {
        // Time that does not move forward is ignored. A hidden view keeps its roll frozen.
        if (!visible || dtSec <= 0f) return
        for (d in arrayOf(dieA, dieB)) {
            if (d.atRest) continue
            d.elapsed += dtSec
            if (d.atRest) {
                // This clamps an overshooting step, so a large dt lands the die exactly at rest
                // and shows its final face.
                d.elapsed = d.duration
                d.shownFace = d.face
                continue
            }
            // The shown face changes every FLICKER_SEC while rolling.
            d.flickerElapsed += dtSec
            if (d.flickerElapsed >= FLICKER_SEC) {
                // The counter resets to zero rather than subtracting the period, so the shown face
                // changes at most once per update.
                d.flickerElapsed = 0f
                d.shownFace = rng.nextInt(1, 7)
            }
        }
    }

    /** 두 주사위를 ([cx], [cy]) 중심에 나란히 그린다. [dieSize] 는 한 변(px). */
    fun draw(batch: SpriteBatch, whitePixel: Texture, cx: Float, cy: Float, dieSize: Float, alpha: Float) {
        if (!visible || dieSize < 1f || alpha < 0.01f) return
        // drawDie changes the batch colour, so the caller's colour is put back afterwards.
        val prev = batch.color.cpy()
        val gap = dieSize * 0.3f
        // With dieSize 40 the gap is 12 and the centres are cx ∓ 26, so the facing edges are 12
        // apart.
        drawDie(batch, whitePixel, dieA, cx - (dieSize + gap) * 0.5f, cy, dieSize, alpha)
        drawDie(batch, whitePixel, dieB, cx + (dieSize + gap) * 0.5f, cy, dieSize, alpha)
        batch.color = prev
    }

    private fun drawDie(batch: SpriteBatch, px: Texture, d: Die, restCx: Float, restCy: Float, s: Float, alpha: Float) {
        val face = d.shownFace
        // Faces outside 1..6, including 0 after reset, draw nothing.
        if (face !in 1..6) return
        // Rolling dice ease from the start offset to the rest spot; a die at rest sits on it.
        val u = if (d.atRest) 1f else TileEasing.easeOutCubic(d.elapsed / d.duration)
        // At u = 0 the die sits fromDx (-2.5..2.5) and fromDy (-3..-1.5) die sizes from its rest
        // spot, always below it.
        val cx = restCx + d.fromDx * s * (1f - u)
        val cy = restCy + d.fromDy * s * (1f - u)
        val left = cx - s * 0.5f
        val bottom = cy - s * 0.5f
        UiPlate.drawPlate(
            batch, px, left, bottom, s, s,
            Color(body.r, body.g, body.b, body.a * alpha),
            Color(rim.r, rim.g, rim.b, rim.a * alpha),
            (s * 0.06f).coerceAtLeast(1f),
        )
        // One and four are red pips, as on mahjong dice.
        val pip = if (face == 1 || face == 4) pipRed else pipDark
        batch.setColor(pip.r, pip.g, pip.b, pip.a * alpha)
        // A single pip is drawn larger than the pips on the other faces.
        val pipSize = if (face == 1) s * 0.26f else s * 0.17f
        for ((gx, gy) in PIPS[face - 1]) {
            // Grid -1..1 maps to 0.27 die sizes from the centre.
            val px0 = cx + gx * s * 0.27f - pipSize * 0.5f
            val py0 = cy + gy * s * 0.27f - pipSize * 0.5f
            batch.draw(px, px0, py0, pipSize, pipSize)
        }
    }

    companion object {
        private const val ROLL_DURATION_SEC = 0.9f
        private const val FLICKER_SEC = 0.07f

        /** 눈 1..6 의 점 위치 (격자 -1..1). */
        private val PIPS: Array<List<Pair<Int, Int>>> = arrayOf(
            listOf(0 to 0),
            listOf(-1 to 1, 1 to -1),
            listOf(-1 to 1, 0 to 0, 1 to -1),
            listOf(-1 to 1, 1 to 1, -1 to -1, 1 to -1),
            listOf(-1 to 1, 1 to 1, 0 to 0, -1 to -1, 1 to -1),
            listOf(-1 to 1, 1 to 1, -1 to 0, 1 to 0, -1 to -1, 1 to -1),
        )
    }
}
