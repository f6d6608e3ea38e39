/*
 * Holds a fixed set of UI icon textures, loaded together on first access to any getter and
 * published into private fields. ensureLoaded builds the list through buildThenSwap, copies it
 * into the fields by index and registers reload with TextureRecovery under one key. reload
 * rebuilds the same list. dispose unregisters, frees and clears everything, so the next getter
 * loads afresh.
 */
package valtaren.zungjunggame.render.ui

import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.utils.Disposable
import valtaren.zungjunggame.render.assets.TextureRecovery
import valtaren.zungjunggame.render.assets.buildThenSwap

object UiIcons : Disposable {
    private const val RECOVERY_KEY = "UiIcons"
    private var loaded = false
    private var closeTex: Texture? = null
    private var backTex: Texture? = null
    private var chevronLeftTex: Texture? = null
    private var chevronRightTex: Texture? = null
    private var chevronUpTex: Texture? = null
    private var chevronDownTex: Texture? = null

    private var infoTex: Texture? = null
    private var globeTex: Texture? = null
    private var bellTex: Texture? = null


    /**
     * Each getter calls ensureLoaded first, so the non-null assertion relies on publishIcons
     * having filled the field.
     */
    val close: Texture get() { ensureLoaded(); return closeTex!! }

    val back: Texture get() { ensureLoaded(); return backTex!! }

    val chevronLeft: Texture get() { ensureLoaded(); return chevronLeftTex!! }
    val chevronRight: Texture get() { ensureLoaded(); return chevronRightTex!! }
    val chevronUp: Texture get() { ensureLoaded(); return chevronUpTex!! }
    val chevronDown: Texture get() { ensureLoaded(); return chevronDownTex!! }

    val info: Texture get() { ensureLoaded(); return infoTex!! }

    val globe: Texture get() { ensureLoaded(); return globeTex!! }

    val bell: Texture get() { ensureLoaded(); return bellTex!! }

    fun ensureLoaded() {
        if (loaded) return
        // The trailing callback is the only place loaded becomes true, so until it has run, a
        // later call tries to build again. disposeQuietly is handed over as the way to free
        // textures.
        buildThenSwap(emptyList(), { disposeQuietly(it) }, build = ::buildIcons) { icons ->
            publishIcons(icons)
            loaded = true
        }
        // Registering under RECOVERY_KEY ties reload to texture recovery; dispose unregisters this
        // same key.
        TextureRecovery.registerOnly(RECOVERY_KEY) { reload() }
    }

    /**
     * The list order is the contract with publishIcons, which reads indices 0 to 8. Adding an icon
     * means appending it here and reading the new index there.
     */
    private fun buildIcons(track: (Texture) -> Texture): List<Texture> = listOf(
        track(load("ui/close.png")),
        track(load("ui/back.png")),
        track(load("ui/chevron_left.png")),
        track(load("ui/chevron_right.png")),
        track(load("ui/chevron_up.png")),
        track(load("ui/chevron_down.png")),
        track(load("ui/info.png")),
        track(load("ui/globe.png")),
        track(load("ui/bell.png"))
    )

    /** 顺序与 [buildIcons] 对齐。 */
    private fun publishIcons(built: List<Texture>) {
        closeTex = built[0]
        backTex = built[1]
        chevronLeftTex = built[2]
        chevronRightTex = built[3]
        chevronUpTex = built[4]
        chevronDownTex = built[5]
        infoTex = built[6]
        globeTex = built[7]
        bellTex = built[8]
    }

    /** TextureRecovery 回调：重建全部图标并替换旧纹理；未加载过则不做。 */
    private fun reload() {
        // Before the first load there are no fields to replace, so recovery does nothing.
        if (!loaded) return
        val stale = listOfNotNull(
            closeTex, backTex, chevronLeftTex, chevronRightTex, chevronUpTex,
            chevronDownTex, infoTex, globeTex, bellTex
        )
        // The old textures are passed as stale but not disposed, since after a context loss their
        // handles may be invalid.
        buildThenSwap(stale, { disposeQuietly(it) }, disposePrevious = false, ::buildIcons, ::publishIcons)
    }

    /** 释放时吞掉异常，不得崩。 */
    private fun disposeQuietly(texture: Texture) {
        try {
            texture.dispose()
        } catch (_: Throwable) {
        }
    }

    override fun dispose() {
        // 解注册先于释放与置空。
        TextureRecovery.unregister(RECOVERY_KEY)
        closeTex?.let(::disposeQuietly)
        backTex?.let(::disposeQuietly)
        chevronLeftTex?.let(::disposeQuietly)
        chevronRightTex?.let(::disposeQuietly)
        chevronUpTex?.let(::disposeQuietly)
        chevronDownTex?.let(::disposeQuietly)
        infoTex?.let(::disposeQuietly)
        globeTex?.let(::disposeQuietly)
        bellTex?.let(::disposeQuietly)
        closeTex = null
        backTex = null
        chevronLeftTex = null
        chevronRightTex = null
        chevronUpTex = null
        chevronDownTex = null
        infoTex = null
        globeTex = null
        bellTex = null
        // With loaded false, any later getter loads a new set and registers the recovery hook
        // again.
        loaded = false
    }

    /**
     * Linear filtering for both minification and magnification smooths icons drawn at sizes other
     * than their source pixels.
     */
    private fun load(path: String): Texture {
        val tex = Texture(path)
        tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
        return tex
    }
}
