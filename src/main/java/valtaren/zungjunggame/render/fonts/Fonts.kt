package valtaren.zungjunggame.render.fonts

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.PixmapPacker
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator
import com.badlogic.gdx.utils.Disposable
import java.util.IdentityHashMap
import kotlin.math.min
import kotlin.math.roundToInt
import valtaren.zungjunggame.i18n.AppLocale

/**
 * FreeType font registry shared by every screen: the UI faces, the rich-text doc faces, the
 * UI scale that turns design px into world px, and text helpers that fall back per glyph to a
 * second family ([FallbackText]).
 *
 * Faces come from [FontFaceResolver] for the active [ScriptProfile] and are generated
 * incrementally, so glyphs outside the pre-generated set are added on first use. The faces
 * are shared objects: callers that tint or scale one put it back afterwards.
 */
object Fonts {
    private const val TAG = "Fonts"

    /** Short side, in design px, that must still fit on screen; smaller screens shrink the scale. */
    private const val MIN_SHORT_SIDE_DESIGN_PX = 360f

    /** The scale never drops below this, so text stays legible on tiny windows. */
    private const val MIN_UI_SCALE = 0.5f

    /** Design size of the boot label drawn before the registry exists. */
    private const val BOOT_LABEL_DESIGN_PX = 22f

    /**
     * Each atlas page is 1024 by 1024 pixels.
     */
    private const val PAGE_SIZE = 1024

    private enum class Style { Regular, Bold, Italic, BoldItalic }

    /** One face of the registry: design size, style, and whether it belongs to the doc set. */
    private enum class Role(val designPx: Float, val style: Style, val doc: Boolean = false) {
        Small(14f, Style.Regular),
        SmallBold(14f, Style.Bold),
        Body(18f, Style.Regular),
        Label(18f, Style.Regular),
        LabelActive(18f, Style.Bold),
        Button(18f, Style.Regular),
        ButtonBold(18f, Style.Bold),
        Display(56f, Style.Bold),
        WallCount(16f, Style.Bold),
        TileLabel(28f, Style.Bold),
        DocHeading1(30f, Style.Bold, doc = true),
        DocHeading2(24f, Style.Bold, doc = true),
        DocBody(18f, Style.Regular, doc = true),
        DocBodyBold(18f, Style.Bold, doc = true),
        DocBodyItalic(18f, Style.Italic, doc = true),
        DocBodyBoldItalic(18f, Style.BoldItalic, doc = true),
    }

    /** Roles the rich-text measurer reads; [withDocFontScale] and [warmDocGlyphs] act on them. */
    private val docRoles = Role.values().filter { it.doc } + listOf(Role.Small, Role.SmallBold)

    /** A standalone face for the boot label, drawn before the registry is built. */
    class BootstrapFace(val font: BitmapFont) : Disposable {
        override fun dispose() {
            font.dispose()
        }
    }

    /** Design px → world px factor the faces were built at (1 until the first build). */
    var uiScale: Float = 1f
        private set

    private var profile: ScriptProfile = ScriptProfile.LatinCyrillic
    private var builtProfile: ScriptProfile? = null
    private var primaryFamily: FontFaceResolver.Family? = null
    private var fallbackFamily: FontFaceResolver.Family? = null
    /**
     * Survives rebuilds, so build reloads the fallback once it has been requested.
     */
    private var fallbackRequested = false
    private var forceRebuild = false

    private val fonts = HashMap<Role, BitmapFont>()
    /**
     * Keyed by the face object itself; a face that has just been generated has no entry until
     * attachFallback runs.
     */
    private val fallbacks = IdentityHashMap<BitmapFont, BitmapFont>()
    /**
     * One generator per file and face index, shared by every role using that face. Incremental
     * faces keep using their generator, so it stays open until disposeAll.
     */
    private val generators = HashMap<String, FreeTypeFontGenerator>()
    private var packer: PixmapPacker? = null

    /** True when Han glyphs can be drawn, by the primary family or the loaded fallback. */
    val cjkCapable: Boolean
        get() = primaryFamily?.cjkCapable == true || fallbackFamily?.cjkCapable == true

    /** Key of the current face build (profile and scale); changes whenever the faces are rebuilt differently. */
    val activeProfile: String
        get() = "${builtProfile ?: profile}@$uiScale"

    val small: BitmapFont get() = font(Role.Small)
    val smallBold: BitmapFont get() = font(Role.SmallBold)
    val body: BitmapFont get() = font(Role.Body)
    val label: BitmapFont get() = font(Role.Label)
    val labelActive: BitmapFont get() = font(Role.LabelActive)
    val button: BitmapFont get() = font(Role.Button)
    val buttonBold: BitmapFont get() = font(Role.ButtonBold)
    val display: BitmapFont get() = font(Role.Display)
    val wallCount: BitmapFont get() = font(Role.WallCount)
    val tileLabel: BitmapFont get() = font(Role.TileLabel)
    val docHeading1: BitmapFont get() = font(Role.DocHeading1)
    val docHeading2: BitmapFont get() = font(Role.DocHeading2)
    val docBody: BitmapFont get() = font(Role.DocBody)
    val docBodyBold: BitmapFont get() = font(Role.DocBodyBold)
    val docBodyItalic: BitmapFont get() = font(Role.DocBodyItalic)
    val docBodyBoldItalic: BitmapFont get() = font(Role.DocBodyBoldItalic)

    /** Design px → world px at the current [uiScale]. */
    fun px(designPx: Float): Float = designPx * uiScale

    /**
     * Scale that shrinks [contentWidth] into [availableWidth]; never above 1, so content
     * that already fits is left at its size.
     */
    fun fitScale(contentWidth: Float, availableWidth: Float): Float =
        if (contentWidth <= 0f || contentWidth <= availableWidth) 1f else availableWidth / contentWidth

    /** Width of [text] in [font], with glyphs it lacks measured in its fallback. */
    fun textWidth(font: BitmapFont, text: String): Float =
        FallbackText.width(font, fallbackOf(font), text)

    /** Height of [text] in [font] (or its fallback when some glyph is missing). */
    fun textHeight(font: BitmapFont, text: String): Float =
        FallbackText.height(font, fallbackOf(font), text)

    /** Draws [text] with its top at [y], in [color], falling back per glyph; the font colour is kept. */
    fun drawText(batch: SpriteBatch, font: BitmapFont, text: String, x: Float, y: Float, color: Color) {
        FallbackText.draw(batch, font, fallbackOf(font), text, x, y, color)
    }

    /** Runs [block] with [font] (and its fallback) scaled by [scale], then restores the scale. */
    inline fun <T> withFaceScale(font: BitmapFont, scale: Float, block: () -> T): T {
        // A scale of 1 skips the save and restore work.
        if (scale == 1f) return block()
        val faces = listOfNotNull(font, fallbackOf(font))
        return withScaled(faces, scale, block)
    }

    /** Runs [block] with every face the rich-text measurer reads scaled by [scale]. */
    inline fun <T> withDocFontScale(scale: Float, block: () -> T): T {
        if (scale == 1f) return block()
        ensureDocFonts()
        return withScaled(docFaces(), scale, block)
    }

    @PublishedApi
    internal inline fun <T> withScaled(faces: List<BitmapFont>, scale: Float, block: () -> T): T {
        // Face i keeps its scaleX at index 2i and its scaleY at index 2i + 1.
        val saved = FloatArray(faces.size * 2)
        faces.forEachIndexed { i, f ->
            saved[i * 2] = f.data.scaleX
            saved[i * 2 + 1] = f.data.scaleY
            // The current scale is multiplied, so nested calls compound: 0.8 inside 0.5 gives 0.4.
            f.data.setScale(f.data.scaleX * scale, f.data.scaleY * scale)
        }
        try {
            return block()
        } finally {
            // The saved absolute scales come back even when block throws.
            faces.forEachIndexed { i, f -> f.data.setScale(saved[i * 2], saved[i * 2 + 1]) }
        }
    }

    @PublishedApi
    internal fun fallbackOf(font: BitmapFont): BitmapFont? = fallbacks[font]

    @PublishedApi
    internal fun docFaces(): List<BitmapFont> =
        docRoles.mapNotNull { fonts[it] }.flatMap { listOfNotNull(it, fallbacks[it]) }

    /**
     * Builds the UI faces on first use. When the screen calls for another scale than the faces
     * were built at, the rebuild is left to the frame loop through [consumeForceRebuildMarker],
     * so faces already queued in this frame stay valid.
     */
    fun ensureCreated() {
        if (builtProfile == null) {
            build(profile, designPxScale(), withDocs = false, withFallback = fallbackRequested)
        } else if (kotlin.math.abs(designPxScale() - uiScale) > 0.001f) {
            forceRebuild = true
        }
    }

    /** Builds the doc faces (and the UI faces first) on first use. */
    fun ensureDocFonts() {
        ensureCreated()
        // DocBody stands for the whole doc set, since the loop below creates all doc roles
        // together.
        if (fonts.containsKey(Role.DocBody)) return
        // With no primary family nothing is created, and font() then throws for doc roles.
        val family = primaryFamily ?: return
        for (role in Role.values()) if (role.doc) createRole(role, family)
    }

    /** Loads the fallback family and its faces once; afterwards [cjkCapable] reflects it. */
    fun ensureFallback() {
        ensureCreated()
        // Only the first call loads the fallback. A failed load is not retried here, but the next
        // full build tries again.
        if (fallbackRequested) return
        fallbackRequested = true
        loadFallback()
    }

    /** Generates the glyphs of [text] in every UI face and fallback ahead of drawing. */
    fun warmGlyphs(text: String) {
        ensureCreated()
        // Doc faces are skipped; warmDocGlyphs covers them.
        for ((role, f) in fonts) if (!role.doc) warm(f, text)
    }

    /** Generates the glyphs of [markup] in every doc face ahead of layout. */
    fun warmDocGlyphs(markup: String) {
        ensureDocFonts()
        for (role in docRoles) fonts[role]?.let { warm(it, markup) }
    }

    /** Switches the faces to [locale]'s script profile; built faces are rebuilt on the next frame. */
    fun applyLocale(locale: AppLocale) {
        profile = ScriptProfile.forLocale(locale)
        // Before the first build nothing is marked, because ensureCreated builds with the new
        // profile directly.
        if (builtProfile != null && builtProfile != profile) forceRebuild = true
    }

    /**
     * Design px → world px factor for the current screen: the screen density on phones, 1 on
     * desktop, shrunk so the short side still holds [MIN_SHORT_SIDE_DESIGN_PX].
     */
    fun designPxScale(): Float {
        val type = Gdx.app?.type
        val mobile = type == Application.ApplicationType.Android || type == Application.ApplicationType.iOS
        val graphics = Gdx.graphics ?: return 1f
        // Without graphics the scale is 1.
        return scaleFor(mobile, graphics.density, min(graphics.width, graphics.height))
    }

    internal fun scaleFor(mobile: Boolean, density: Float, shortSidePx: Int): Float {
        val base = if (mobile && density > 0f) density else 1f
        val fit = if (shortSidePx > 0) shortSidePx / MIN_SHORT_SIDE_DESIGN_PX else base
        // Mobile at density 2 with a short side of 540 gives min(2, 1.5) = 1.5. Desktop with a
        // short side of 300 gives 0.833, and a short side of 100 is raised to 0.5. A short side of
        // 0 leaves the base unchanged.
        return min(base, fit).coerceAtLeast(MIN_UI_SCALE)
    }

    /**
     * Rebuilds every face that exists (UI, doc, fallback) for the current profile and scale,
     * e.g. after the GL context was lost or the locale changed.
     */
    fun recoverAfterBackgrounding(reason: String) {
        val hadDocs = fonts.containsKey(Role.DocBody)
        Gdx.app?.log(TAG, "rebuild faces ($reason) profile=$profile")
        // Doc faces are rebuilt only if they existed before, so lazy creation stays lazy.
        build(profile, designPxScale(), withDocs = hadDocs, withFallback = fallbackRequested)
    }

    /** True once after a locale or scale change asked for the faces to be rebuilt. */
    fun consumeForceRebuildMarker(): Boolean {
        // Reading the marker resets it, so each request triggers one rebuild.
        val marked = forceRebuild
        forceRebuild = false
        return marked
    }

    /**
     * A single face for the boot label in [locale]'s script, holding just the glyphs of [text];
     * the caller disposes it.
     */
    fun createBootstrapFace(locale: AppLocale, text: String): BootstrapFace {
        val family = FontFaceResolver.resolvePrimary(ScriptProfile.forLocale(locale))
        val face = family.regular
        val gen = FreeTypeFontGenerator(face.file, face.faceIndex)
        try {
            val param = FreeTypeFontGenerator.FreeTypeFontParameter().apply {
                // 22 design px at scale 1.5 gives 33 px; the size never drops below 6.
                size = (BOOT_LABEL_DESIGN_PX * designPxScale()).roundToInt().coerceAtLeast(6)
                // The default set plus the label's own characters, with duplicates removed.
                characters = (FreeTypeFontGenerator.DEFAULT_CHARS + text).toSet().joinToString("")
                minFilter = Texture.TextureFilter.Linear
                magFilter = Texture.TextureFilter.Linear
            }
            return BootstrapFace(gen.generateFont(param))
        } finally {
            // This face is not incremental, so its generator is not needed once the font has been
            // generated.
            gen.dispose()
        }
    }

    // --- building ---

    private fun font(role: Role): BitmapFont {
        if (role.doc) ensureDocFonts() else ensureCreated()
        // A role still missing here means its family could not be resolved.
        return fonts[role] ?: throw IllegalStateException("font $role not created")
    }

    private fun build(target: ScriptProfile, scale: Float, withDocs: Boolean, withFallback: Boolean) {
        // Clears the families, so createRole below attaches no fallback until loadFallback runs.
        disposeAll()
        // Set before the faces are created, because generate sizes them from uiScale.
        uiScale = scale
        val family = FontFaceResolver.resolvePrimary(target)
        primaryFamily = family
        builtProfile = target
        // Created before the roles, because generate hands every face this packer.
        packer = newPacker()
        for (role in Role.values()) if (!role.doc || withDocs) createRole(role, family)
        // Loaded after the roles so that attachFallback finds every face.
        if (withFallback) loadFallback()
    }

    private fun loadFallback() {
        val target = builtProfile ?: return
        val family = try {
            FontFaceResolver.resolveFallback(target)
        } catch (t: Throwable) {
            Gdx.app?.error(TAG, "fallback family failed: ${t.message}", t)
            null
        } ?: return
        fallbackFamily = family
        for (role in fonts.keys.toList()) attachFallback(role, family)
    }

    private fun createRole(role: Role, family: FontFaceResolver.Family) {
        val f = generate(faceOf(family, role.style), role.designPx)
        fonts[role] = f
        // Doc faces created after the fallback was loaded get their fallback here.
        fallbackFamily?.let { attachFallback(role, it) }
    }

    private fun attachFallback(role: Role, family: FontFaceResolver.Family) {
        val primary = fonts[role] ?: return
        // A face that already has a fallback is skipped, so repeat calls generate nothing new.
        if (fallbacks.containsKey(primary)) return
        try {
            fallbacks[primary] = generate(faceOf(family, role.style), role.designPx)
        } catch (t: Throwable) {
            Gdx.app?.error(TAG, "fallback face for $role failed: ${t.message}", t)
        }
    }

    private fun faceOf(family: FontFaceResolver.Family, style: Style): FontFaceResolver.Face = when (style) {
        Style.Regular -> family.regular
        Style.Bold -> family.bold
        Style.Italic -> family.italic
        Style.BoldItalic -> family.boldItalic
    }

    private fun generate(face: FontFaceResolver.Face, designPx: Float): BitmapFont {
        val key = "${face.label}#${face.faceIndex}"
        val gen = generators.getOrPut(key) { FreeTypeFontGenerator(face.file, face.faceIndex) }
        val param = FreeTypeFontGenerator.FreeTypeFontParameter().apply {
            // 18 design px at scale 1.5 gives 27 px, with 6 px as the floor.
            size = (designPx * uiScale).roundToInt().coerceAtLeast(6)
            incremental = true
            packer = this@Fonts.packer
            minFilter = Texture.TextureFilter.Linear
            magFilter = Texture.TextureFilter.Linear
        }
        return gen.generateFont(param)
    }

    /** One shared atlas for all faces; guillotine packing keeps new glyphs on the last page. */
    private fun newPacker(): PixmapPacker =
        PixmapPacker(PAGE_SIZE, PAGE_SIZE, Pixmap.Format.RGBA8888, 1, false, PixmapPacker.GuillotineStrategy()).apply {
            // Transparent white keeps linear filtering from pulling glyph edges toward black.
            transparentColor = Color(1f, 1f, 1f, 0f)
        }

    private fun warm(font: BitmapFont, text: String) {
        val fb = fallbacks[font]
        for (c in text) {
            // Whitespace is skipped.
            if (c.isWhitespace()) continue
            // The returned face is ignored; only the lookup is wanted.
            FallbackText.pickFont(font, fb, c)
        }
    }

    private fun disposeAll() {
        for (f in fonts.values) f.dispose()
        for (f in fallbacks.values) f.dispose()
        fonts.clear()
        fallbacks.clear()
        // The faces share the atlas and do not own its textures, so its pages are freed here.
        packer?.let { p ->
            for (page in p.pages) page.texture?.dispose()
            p.dispose()
        }
        packer = null
        // Generators are disposed only after the incremental faces that used them.
        for (g in generators.values) g.dispose()
        generators.clear()
        primaryFamily = null
        fallbackFamily = null
        // A null builtProfile makes the next ensureCreated build from scratch.
        builtProfile = null
    }
}
