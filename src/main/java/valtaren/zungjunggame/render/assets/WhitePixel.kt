package valtaren.zungjunggame.render.assets

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture

object WhitePixel {
    private var texture: Texture? = null

    fun get(): Texture {
        // Lazily created and cached; the next call after invalidate builds a new one.
        texture?.let { return it }
        val pm = Pixmap(1, 1, Pixmap.Format.RGBA8888)
        pm.setColor(Color.WHITE)
        pm.fill()
        val created = Texture(pm)
        pm.dispose()
        texture = created
        return created
    }

    /**
     * GL 컨텍스트가 살아난 뒤에는 [texture]는 바람직하지 않은(invalid) 핸들일 수 있습니다.
     * 다음 [get] 호출에서 다시 새 텍스처를 만들 수 있도록 참조만 제거합니다.
     */
    fun invalidate() {
        // Only the reference is dropped; dispose is not called on a handle that may be invalid.
        texture = null
    }

    fun dispose() {
        texture?.dispose()
        texture = null
    }
}
