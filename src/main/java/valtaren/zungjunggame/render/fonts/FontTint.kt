package valtaren.zungjunggame.render.fonts

import com.badlogic.gdx.graphics.Color

/**
 * [target] 색을 잠시 [tint] 로 바꿔 [draw] 를 실행하고, 끝나면(예외가 나도)
 * 원래 색으로 되돌리는 헬퍼.
 */
object FontTint {
    inline fun withTint(target: Color, tint: Color, draw: () -> Unit) {
        // Components are copied out because target is about to be mutated in place.
        val orr = target.r; val org = target.g; val orb = target.b; val ora = target.a
        target.set(tint)
        try {
            draw()
        } finally {
            // Restored even when draw throws.
            target.set(orr, org, orb, ora)
        }
    }
}
