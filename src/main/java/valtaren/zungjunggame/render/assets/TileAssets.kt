package valtaren.zungjunggame.render.assets

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.utils.Disposable
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * 타일 텍스처 로딩/보관 + 생성식 글로우.
 *
 * 전통 배열: 만(Wan), 빈(Pin), 삭(Sou), 풍(Wind), 삼원패(Dragon) 총 34종.
 * assets: `tiles/<Name>.png` (Man1, Pin2, Ton, Haku, …)
 */
class TileAssets : Disposable {

    /**
     * Fields are var because reload assigns fresh textures to them; a caller that kept a Texture
     * from a getter still holds the old reference.
     */
    private var frontTex: Texture = loadTexture("tiles/Front.png")
    /**
     * Index i holds the texture for tile type i, named by assetNameForTile, so the array follows
     * that mapping's Man, Pin, Sou, wind, dragon order.
     */
    private var symbolTex: Array<Texture> =
        Array(34) { loadTexture("tiles/${assetNameForTile(it)}.png") }

    private var closedBlueTex: Texture = createClosedTileTexture(TileBackColor.Blue)

    /** 타일 footprint(라운드 직사각형) 둘레의 글로우 텍스처 */
    private var glowTex: Texture = createGlowTexture()

    /**
     * 타일 "외곽선" 전용 글로우 텍스처.
     *
     * 중앙은 투명하고, 가장자리만 밝은 둥근 사각형 링 형태.
     */
    private var outlineGlowTex: Texture = createOutlineGlowTexture()

    /**
     * The key is built from this instance's identity hash, so each instance normally gets its own
     * entry; dispose uses the same key to unregister.
     */
    private val recoveryKey: String = "TileAssets@${System.identityHashCode(this)}"

    init {
        TextureRecovery.registerOnly(recoveryKey, ::reload)
    }

    val front: Texture
        get() = frontTex

    fun symbol(tileType: Int): Texture {
        // Valid types are 0 through 33, matching the 34-entry array; any other value throws
        // IllegalArgumentException rather than an index error.
        require(tileType in 0 until 34) { "tileType out of range: $tileType" }
        return symbolTex[tileType]
    }

    val closedBlue: Texture
        get() = closedBlueTex

    val glow: Texture
        get() = glowTex

    val outlineGlow: Texture
        get() = outlineGlowTex

    /**
     * 텍스처 복구 시 호출되어 전체 텍스처를 다시 로딩합니다.
     */
    internal fun reload() {
        // Snapshot of the current textures in the same order the builder produces: front, 34
        // symbols, closed back, glow, outline.
        val previous =
            (listOf(frontTex) + symbolTex.toList() + listOf(closedBlueTex, glowTex, outlineGlowTex))
        // publish reads by position: front is index 0, symbols 1 to 34, closed back 35, glow 36
        // and outline 37. Reordering the build list without changing these indices would assign
        // the wrong textures. Each new texture goes through track, and disposeNow is passed as the
        // disposal routine.
        buildThenSwap(
            previous = previous,
            dispose = ::disposeNow,
            disposePrevious = false,
            build = { track ->
                val front = track(loadTexture("tiles/Front.png"))
                val symbols = Array(34) { track(loadTexture("tiles/${assetNameForTile(it)}.png")) }
                val blue = track(createClosedTileTexture(TileBackColor.Blue))
                val glow = track(createGlowTexture())
                val outline = track(createOutlineGlowTexture())
                listOf(front) + symbols.toList() + listOf(blue, glow, outline)
            },
            publish = { tex ->
                frontTex = tex[0]
                symbolTex = tex.subList(1, 1 + 34).toTypedArray()
                closedBlueTex = tex[1 + 34]
                glowTex = tex[1 + 34 + 1]
                outlineGlowTex = tex[1 + 34 + 2]
            }
        )
    }

    private fun disposeNow(tex: Texture) {
        // Exceptions from dispose are swallowed, so one failing texture does not stop the rest
        // from being released.
        runCatching { tex.dispose() }
    }

    override fun dispose() {
        // Unregistering first removes reload from the recovery registry before the textures it
        // would replace are released.
        TextureRecovery.unregister(recoveryKey)
        disposeNow(frontTex)
        symbolTex.forEach { disposeNow(it) }
        disposeNow(closedBlueTex)
        disposeNow(glowTex)
        disposeNow(outlineGlowTex)
    }

    companion object {
        /**
         * 외곽선 글로우 패치 크기/모양.
         *
         * [OUTLINE_PATCH_PAD] 는 링의 바깥 모서리 반경, [OUTLINE_STROKE] 는 링 두께.
         */
        const val OUTLINE_STROKE = 8.0f
        /**
         * Also sets the outline texture size: 24 * 2 + 16 = 64 pixels per side.
         */
        const val OUTLINE_PATCH_PAD = 24
        const val OUTLINE_INNER_RADIUS_FRACTION = 0.16f

        /**
         * Types 0-8 map to Man1-Man9, 9-17 to Pin1-Pin9, 18-26 to Sou1-Sou9, 27-30 to the four
         * winds and 31-33 to the three dragons; any other value throws IllegalStateException via
         * error.
         */
        fun assetNameForTile(tileType: Int): String =
            when (tileType) {
                0 -> "Man1"
                1 -> "Man2"
                2 -> "Man3"
                3 -> "Man4"
                4 -> "Man5"
                5 -> "Man6"
                6 -> "Man7"
                7 -> "Man8"
                8 -> "Man9"
                9 -> "Pin1"
                10 -> "Pin2"
                11 -> "Pin3"
                12 -> "Pin4"
                13 -> "Pin5"
                14 -> "Pin6"
                15 -> "Pin7"
                16 -> "Pin8"
                17 -> "Pin9"
                18 -> "Sou1"
                19 -> "Sou2"
                20 -> "Sou3"
                21 -> "Sou4"
                22 -> "Sou5"
                23 -> "Sou6"
                24 -> "Sou7"
                25 -> "Sou8"
                26 -> "Sou9"
                27 -> "Ton"
                28 -> "Nan"
                29 -> "Shaa"
                30 -> "Pei"
                31 -> "Chun"
                32 -> "Hatsu"
                33 -> "Haku"
                else -> error("Unknown tile type $tileType")
            }

        private fun loadTexture(path: String): Texture =
            Texture(path).also { it.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear) }

        /**
         * 라운드 직사각형 테두리 주변 글로우 제작.
         *
         * 내부는 희미하고, 테두리 바로 바깥이 가장 밝으며 멀어질수록 알파 0으로 페이드아웃됨.
         */
        private fun createGlowTexture(): Texture {
            val size = 160
            val pixmap = Pixmap(size, size, Pixmap.Format.RGBA8888)
            // Blending None makes drawPixel store the computed alpha directly instead of
            // compositing it over the cleared transparent background.
            pixmap.setBlending(Pixmap.Blending.None)
            pixmap.setColor(0f, 0f, 0f, 0f)
            pixmap.fill()

            // The center is 79.5 for a 160-pixel texture, so nx and ny run from 0 at the center to
            // 1 at the edges.
            val cx = (size - 1) * 0.5f
            val cy = (size - 1) * 0.5f

            // "원형"이 아니라 라운드 직사각형(타일 footprint) 테두리 글로우를 만들기 위해
            // 타일 크기에 가까운 scale 사용
            val baseScale = 0.50f
            val round = 0.18f
            for (y in 0 until size) {
                for (x in 0 until size) {
                    val nx = abs(x - cx) / cx
                    val ny = abs(y - cy) / cy
                    // 코너 라운드(RoundedRect SDF 근사)
                    val ox = (nx - (baseScale - round)).coerceAtLeast(0f)
                    val oy = (ny - (baseScale - round)).coerceAtLeast(0f)
                    // Approximate signed distance to a rounded rectangle of half-size 0.5 with
                    // corner radius 0.18, whose corner arcs start at 0.32. On the center row at nx
                    // = 0.5: ox = 0.18, oy = 0, outside = 0, the brightest point.
                    val outside = sqrt(ox * ox + oy * oy) - round

                    val a =
                        when {
                            // Inside the shape, alpha grows toward 0.04 near the edge; at the
                            // texture center outside = -0.18, in01 = 0.36, so alpha is 0.0256.
                            outside < -0.02f -> {
                                // 내부: 가장자리에서 더 진하게
                                val in01 = (-outside / baseScale).coerceIn(0f, 1f)
                                (0.04f * (1f - in01))
                            }
                            // Just outside the edge, alpha falls along 1 - t² from 0.55 at outside
                            // = 0 to 0 at 0.28, then a dimmer 0.18 tail fades quadratically to 0
                            // by 0.50. At nx = 1 on the center row outside is 0.5, so the texture
                            // border stays transparent.
                            outside < 0.28f -> {
                                val t = outside / 0.28f
                                0.55f * (1f - t * t)
                            }
                            outside < 0.50f -> {
                                val t = (outside - 0.28f) / 0.22f
                                0.18f * (1f - t) * (1f - t)
                            }
                            else -> 0f
                        }

                    val aa = a.coerceIn(0f, 1f)
                    // Pixels with near-zero alpha are skipped and keep the cleared transparent
                    // value.
                    if (aa <= 0.001f) continue
                    val c = Color.rgba8888(1f, 1f, 1f, aa)
                    pixmap.drawPixel(x, y, c)
                }
            }

            val tex = Texture(pixmap)
            tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
            // The pixmap is released once the Texture is built from it; only the Texture is
            // returned.
            pixmap.dispose()
            return tex
        }

        /**
         * 타일 테두리 "링(ring)" 형태 글로우 텍스처 생성.
         *
         * 중앙이 완전 투명(alpha=0)이고, 가장 가까운 모서리 원까지의 거리 기준으로
         * 바깥/안쪽 경계를 각각 AA 처리해서 둥근 사각형 링 모양을 만든다.
         */
        private fun createOutlineGlowTexture(): Texture {
            // 64 pixels: a 24-pixel corner zone on each side plus 16 pixels in the middle where
            // the ring runs straight.
            val size = OUTLINE_PATCH_PAD * 2 + 16
            val pixmap = Pixmap(size, size, Pixmap.Format.RGBA8888)
            pixmap.setBlending(Pixmap.Blending.None)
            pixmap.setColor(0f, 0f, 0f, 0f)
            pixmap.fill()

            val outerR = OUTLINE_PATCH_PAD.toFloat()
            val innerR = outerR - OUTLINE_STROKE
            val maxX = (size - 1).toFloat()
            val maxY = (size - 1).toFloat()
            val aa = 1.0f

            for (y in 0 until size) {
                for (x in 0 until size) {
                    val fx = x.toFloat()
                    val fy = y.toFloat()
                    // 가장 가까운 모서리 원의 중심으로 clamp (직선 구간에서는 자기 자신)
                    val cx =
                        when {
                            // Between the corner zones the clamp returns the pixel's own
                            // coordinate, so dist is just the distance from that edge; inside a
                            // corner zone it is the distance to that corner's circle center at 24
                            // or 39.
                            fx < outerR -> outerR
                            fx > maxX - outerR -> maxX - outerR
                            else -> fx
                        }
                    val cy =
                        when {
                            fy < outerR -> outerR
                            fy > maxY - outerR -> maxY - outerR
                            else -> fy
                        }
                    val dist = hypot(fx - cx, fy - cy)

                    // Coverage is the overlap of inside-outer-radius and outside-inner-radius,
                    // each with a 1-pixel ramp. At y = 32: x = 0 gives dist 24 and outerFade 0; x
                    // = 4 gives dist 20 and alpha 1; x = 10 gives dist 14 and innerFade 0. The
                    // center (32, 32) has dist 0 and stays transparent.
                    val outerFade = ((outerR - dist) / aa).coerceIn(0f, 1f)
                    val innerFade = ((dist - innerR) / aa).coerceIn(0f, 1f)
                    val a = min(outerFade, innerFade)
                    if (a <= 0.001f) continue
                    pixmap.drawPixel(x, y, Color.rgba8888(1f, 1f, 1f, a))
                }
            }

            val tex = Texture(pixmap)
            tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
            pixmap.dispose()
            return tex
        }

        private enum class TileBackColor(val face: Color, val faceDark: Color, val faceLight: Color) {
            Blue(
                face = Color(0.18f, 0.38f, 0.78f, 1f),
                faceDark = Color(0.12f, 0.28f, 0.62f, 1f),
                faceLight = Color(0.32f, 0.52f, 0.88f, 1f)
            )
        }

        private fun createClosedTileTexture(back: TileBackColor): Texture {
            val w = 150
            val h = 200
            val pixmap = Pixmap(w, h, Pixmap.Format.RGBA8888)
            // SourceOver, unlike the glow textures, so the translucent sheen blends onto the plate
            // while later opaque shapes simply overwrite.
            pixmap.setBlending(Pixmap.Blending.SourceOver)
            pixmap.setColor(0f, 0f, 0f, 0f)
            pixmap.fill()

            // Back plate
            val outerR = 20
            // Layers are painted back to front, so each later shape covers the earlier ones.
            fillRoundedRect(pixmap, 0, 0, w, h, outerR, back.face)

            // Subtle sheen (top-left) to break flat color
            fillRoundedRect(pixmap, 8, 8, w / 2, h / 5, 10, Color(back.faceLight.r, back.faceLight.g, back.faceLight.b, 0.35f))

            // Inner frames
            val frame1 = 14
            // Leaves a 3-pixel band: the outer rect at 14,14, size 122x172, radius 12, is filled
            // in faceLight, then the inner one at 17,17, size 116x166, radius 9, is refilled with
            // face.
            strokeRoundedRect(pixmap, frame1, frame1, w - frame1 * 2, h - frame1 * 2, 12, back.faceLight, 3, back.face)
            val frame2 = 26
            strokeRoundedRect(pixmap, frame2, frame2, w - frame2 * 2, h - frame2 * 2, 10, back.faceDark, 2, back.face)

            // Emblem (diamond) to make it closed-tile-like
            val cx = w / 2
            val cy = h / 2
            // Nested diamonds alternating light, dark, light leave two visible bands around a
            // light core; the largest spans 56 by 72 pixels around (75, 100).
            fillDiamond(pixmap, cx, cy, 28, 36, back.faceLight)
            fillDiamond(pixmap, cx, cy, 20, 26, back.faceDark)
            fillDiamond(pixmap, cx, cy, 12, 16, back.faceLight)

            val tex = Texture(pixmap)
            tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
            pixmap.dispose()
            return tex
        }

        private fun fillRoundedRect(pixmap: Pixmap, x: Int, y: Int, w: Int, h: Int, radius: Int, color: Color) {
            if (w <= 0 || h <= 0) return
            // The radius is capped at half the shorter side so that w - 2r and h - 2r stay
            // non-negative.
            val r = radius.coerceAtMost(min(w, h) / 2)
            pixmap.setColor(color)
            pixmap.fillRectangle(x + r, y, w - r * 2, h)
            pixmap.fillRectangle(x, y + r, w, h - r * 2)
            pixmap.fillCircle(x + r, y + r, r)
            // Right and bottom circle centers subtract 1 because the last pixel column is x + w -
            // 1; for x 0, w 150, r 20 the centers sit at 20 and 129.
            pixmap.fillCircle(x + w - r - 1, y + r, r)
            pixmap.fillCircle(x + r, y + h - r - 1, r)
            pixmap.fillCircle(x + w - r - 1, y + h - r - 1, r)
        }

        private fun strokeRoundedRect(
            pixmap: Pixmap,
            x: Int,
            y: Int,
            w: Int,
            h: Int,
            radius: Int,
            strokeColor: Color,
            thickness: Int,
            fillColor: Color
        ) {
            // Draws nothing when the stroke would use up the whole width or height and leave no
            // inner area.
            if (w <= thickness * 2 || h <= thickness * 2) return
            // Fills the whole shape in the stroke color, then repaints an inset shape in
            // fillColor, leaving only a thickness-wide band; the inner radius shrinks by the same
            // amount, floored at 0.
            fillRoundedRect(pixmap, x, y, w, h, radius, strokeColor)
            fillRoundedRect(
                pixmap,
                x + thickness,
                y + thickness,
                w - thickness * 2,
                h - thickness * 2,
                max(0, radius - thickness),
                fillColor
            )
        }

        private fun fillDiamond(pixmap: Pixmap, cx: Int, cy: Int, halfW: Int, halfH: Int, color: Color) {
            if (halfW <= 0 || halfH <= 0) return
            pixmap.setColor(color)
            for (y in -halfH..halfH) {
                // Row width shrinks linearly away from the center row. With halfW 28 and halfH 36,
                // row 0 spans ±28 and row 18 has t = 0.5 and spans ±14. Rows ±36 have span 0 and
                // are skipped.
                val t = 1f - (abs(y).toFloat() / halfH.toFloat())
                val span = (halfW * t).toInt().coerceAtLeast(0)
                if (span <= 0) continue
                pixmap.drawLine(cx - span, cy + y, cx + span, cy + y)
            }
        }
    }

}
