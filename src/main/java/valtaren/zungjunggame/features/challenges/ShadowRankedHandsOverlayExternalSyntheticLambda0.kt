/*
 * Bundles the nine values one dropdown drawing call needs into an object that runs as a
 * no-argument function. The constructor only stores them, and invoke passes them through the
 * ShadowRankedHandsOverlay type to drawDropdown$lambda$0.
 */
package valtaren.zungjunggame.features.challenges

import com.android.tools.r8.annotations.LambdaMethod
import com.android.tools.r8.annotations.SynthesizedClassV2
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.SpriteBatch

/** Captured arguments of the dropdown drawing lambda in [ShadowRankedHandsOverlay]. */
@LambdaMethod(
    holder = "Linego/zungjunggame/features/challenges/ShadowRankedHandsOverlay;",
    method = "drawDropdown\$lambda\$0",
    proto = "(FLinego/zungjunggame/features/challenges/ShadowRankedHandsOverlay;Ljava/util/List;FILcom/badlogic/gdx/graphics/g2d/SpriteBatch;Lcom/badlogic/gdx/graphics/Texture;Lcom/badlogic/gdx/graphics/g2d/BitmapFont;Ljava/util/ArrayList;)Lkotlin/Unit;",
)
@SynthesizedClassV2(apiLevel = -2, kind = 28, versionHash = "9c309e1fe0130a519f42d3ae97bdf2a57c6c84ce491b9cd262c375723ff28541")
class ShadowRankedHandsOverlayExternalSyntheticLambda0(
    val firstValue: Float,
    val overlay: ShadowRankedHandsOverlay,
    val items: List<*>,
    val secondValue: Float,
    val count: Int,
    val batch: SpriteBatch,
    val texture: Texture,
    val font: BitmapFont,
    val results: ArrayList<*>,
) : Function0<Unit> {
    /**
     * Arguments go in declaration order, and items and results are passed as the stored
     * references. Each call repeats the drawing with the same values.
     */
    override fun invoke(): Unit =
        ShadowRankedHandsOverlay.`drawDropdown$lambda$0`(firstValue, overlay, items, secondValue, count, batch, texture, font, results)
}
