/*
 * Picks the font files the renderer should load for a script profile and returns a four-style
 * Family whose faces each carry a file handle and a face index within that file. For CJK profiles,
 * resolvePrimary calls resolveCjkFamily. That method walks platform-specific system font paths
 * (skipped on WebGL), then bundled assets, and takes the first candidate that passes
 * tryCandidate's checks. If nothing qualifies, it falls back to another CJK script and finally to
 * the bundled Roboto family. Candidates are probed by opening them with FreeType and checking for
 * Han and Latin glyphs, and each generator opened for a probe is disposed before returning.
 * Nothing is cached, so every call repeats the file checks and probes.
 */
package valtaren.zungjunggame.render.fonts

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.files.FileHandle
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator

/**
 * Resolves a [Family] of explicit faces for a [ScriptProfile].
 */
object FontFaceResolver {
    /**
     * Returns the same family as resolvePrimary(ScriptProfile.LatinCyrillic), which is the bundled
     * Roboto family.
     */
    @Deprecated("Use resolvePrimary(ScriptProfile)", ReplaceWith("resolvePrimary(ScriptProfile.LatinCyrillic)"))
    fun resolveUi(): Family = resolvePrimary(ScriptProfile.LatinCyrillic)

    /**
     * faceIndex picks one face inside a collection file (0 for a single-face file). label holds
     * the asset or absolute path and is used in log messages and in the variable-font name check.
     */
    data class Face(
        val file: FileHandle,
        val faceIndex: Int = 0,
        val label: String,
    )

    /**
     * CJK families built by familyFrom reuse the regular and bold faces for the italic slots, so
     * only robotoFamily supplies distinct italic files.
     */
    data class Family(
        val regular: Face,
        val bold: Face,
        val italic: Face,
        val boldItalic: Face,
        /** True when CJK/Han glyphs were probed on this family's faces. */
        val cjkCapable: Boolean,
    )

    private const val TAG = "FontFaceResolver"

    /**
     * Size cap for the first pass on Android, which prefers smaller font files
     * before falling back to any size.
     */
    private const val ANDROID_PREFERRED_MAX_BYTES = 12L * 1024 * 1024 // 12 MB

    /**
     * Internal key for the CJK candidate lists. ScriptProfile.LatinCyrillic has no entry here and
     * never reaches resolveCjkFamily through resolvePrimary.
     */
    private enum class CjkScript { Hans, Hant, Jpan }

    /**
     * Each CJK profile tries its own script first, then Hans, then Roboto. For example, Jpan with
     * no Japanese face found but a Simplified face present returns the Hans family. A null from
     * resolveCjkFamily only means no candidate qualified; exceptions are not caught here.
     */
    fun resolvePrimary(profile: ScriptProfile): Family = when (profile) {
        ScriptProfile.LatinCyrillic -> robotoFamily()
        ScriptProfile.Hans -> resolveCjkFamily(CjkScript.Hans) ?: robotoFamily()
        // Hant falls back to Hans before Roboto, so a Hans-only system still renders Han text
        // rather than losing it.
        ScriptProfile.Hant -> resolveCjkFamily(CjkScript.Hant)
            ?: resolveCjkFamily(CjkScript.Hans)
            ?: robotoFamily()
        ScriptProfile.Jpan -> resolveCjkFamily(CjkScript.Jpan)
            ?: resolveCjkFamily(CjkScript.Hans)
            ?: robotoFamily()
    }

    /**
     * Secondary family: a CJK family for Latin/Cyrillic profiles, Roboto for CJK profiles.
     */
    fun resolveFallback(profile: ScriptProfile): Family? = when (profile) {
        // Only this branch wraps resolution in a try, so any throwable from probing system or
        // bundled files is logged and turns into a null fallback.
        ScriptProfile.LatinCyrillic -> try {
            resolveCjkFamily(CjkScript.Hans)
        } catch (t: Throwable) {
            Gdx.app.error(TAG, "resolveFallback CJK failed: ${t.message}", t)
            null
        }
        // CJK profiles already use a CJK primary, so their secondary is the Latin Roboto family.
        ScriptProfile.Hans, ScriptProfile.Hant, ScriptProfile.Jpan -> robotoFamily()
    }

    /**
     * The system search finishes before bundled assets are checked. When a system regular face is
     * found, the bold face comes only from system candidates, so system and bundled files are
     * never mixed within one family.
     */
    private fun resolveCjkFamily(script: CjkScript): Family? {
        // WebGL skips the system lists entirely and goes straight to bundled assets.
        val allowSystem = Gdx.app.type != Application.ApplicationType.WebGL
        if (allowSystem) {
            firstCjkFace(*systemRegularCandidates(script))?.let { regular ->
                val bold = firstCjkFace(*systemBoldCandidates(script)) ?: regular
                return familyFrom(regular, bold)
            }
        }

        // Returning null here lets resolvePrimary move on to the next script or to Roboto.
        val regular = firstCjkFace(*bundledRegularCandidates(script))
            ?: return null
        val bold = firstCjkFace(*bundledBoldCandidates(script)) ?: regular
        return familyFrom(regular, bold)
    }

    /**
     * Marks the result cjkCapable because every face passed through firstCjkFace, whose probe
     * requires Han glyphs.
     */
    private fun familyFrom(regular: Face, bold: Face) = Family(
        regular = regular,
        bold = bold,
        italic = regular,
        boldItalic = bold,
        cjkCapable = true,
    )

    /**
     * Bundled paths are ordered from script-specific files to shared ones. Each uses face index 0
     * because asset() always passes 0, including for the .ttc collection.
     */
    private fun bundledRegularCandidates(script: CjkScript) = when (script) {
        CjkScript.Hans -> arrayOf(
            asset("fonts/NotoSansSC-Regular.otf"),
            asset("fonts/NotoSansSC-Regular.ttf"),
            asset("fonts/NotoSansCJKsc-Regular.otf"),
            asset("fonts/ui-cjk-regular.ttf"),
            asset("fonts/ui-cjk-regular.otf"),
            asset("fonts/NotoSansCJK-Regular.ttc"),
        )
        CjkScript.Hant -> arrayOf(
            asset("fonts/NotoSansTC-Regular.otf"),
            asset("fonts/NotoSansTC-Regular.ttf"),
            asset("fonts/NotoSansCJKtc-Regular.otf"),
            asset("fonts/NotoSansHK-Regular.otf"),
            asset("fonts/ui-cjk-regular.ttf"),
            asset("fonts/ui-cjk-regular.otf"),
            asset("fonts/NotoSansCJK-Regular.ttc"),
        )
        CjkScript.Jpan -> arrayOf(
            asset("fonts/NotoSansJP-Regular.otf"),
            asset("fonts/NotoSansJP-Regular.ttf"),
            asset("fonts/NotoSansCJKjp-Regular.otf"),
            asset("fonts/ui-cjk-regular.ttf"),
            asset("fonts/ui-cjk-regular.otf"),
            asset("fonts/NotoSansCJK-Regular.ttc"),
        )
    }

    /**
     * Bold lists mirror the regular lists per script. If none of them exists or passes the probe,
     * resolveCjkFamily uses the regular face for bold.
     */
    private fun bundledBoldCandidates(script: CjkScript) = when (script) {
        CjkScript.Hans -> arrayOf(
            asset("fonts/NotoSansSC-Bold.otf"),
            asset("fonts/NotoSansSC-Bold.ttf"),
            asset("fonts/NotoSansCJKsc-Bold.otf"),
            asset("fonts/ui-cjk-bold.ttf"),
            asset("fonts/ui-cjk-bold.otf"),
            asset("fonts/NotoSansCJK-Bold.ttc"),
        )
        CjkScript.Hant -> arrayOf(
            asset("fonts/NotoSansTC-Bold.otf"),
            asset("fonts/NotoSansTC-Bold.ttf"),
            asset("fonts/NotoSansHK-Bold.otf"),
            asset("fonts/ui-cjk-bold.ttf"),
            asset("fonts/ui-cjk-bold.otf"),
            asset("fonts/NotoSansCJK-Bold.ttc"),
        )
        CjkScript.Jpan -> arrayOf(
            asset("fonts/NotoSansJP-Bold.otf"),
            asset("fonts/NotoSansJP-Bold.ttf"),
            asset("fonts/ui-cjk-bold.ttf"),
            asset("fonts/ui-cjk-bold.otf"),
            asset("fonts/NotoSansCJK-Bold.ttc"),
        )
    }

    /**
     * Built without any existence check or probe, so this is the last-resort family; a missing
     * Roboto file surfaces only when the caller loads it.
     */
    fun robotoFamily(): Family = Family(
        regular = Face(
            file = Gdx.files.internal("fonts/Roboto-Regular.ttf"),
            label = "assets/fonts/Roboto-Regular.ttf",
        ),
        bold = Face(
            file = Gdx.files.internal("fonts/Roboto-Bold.ttf"),
            label = "assets/fonts/Roboto-Bold.ttf",
        ),
        italic = Face(
            file = Gdx.files.internal("fonts/Roboto-Italic.ttf"),
            label = "assets/fonts/Roboto-Italic.ttf",
        ),
        boldItalic = Face(
            file = Gdx.files.internal("fonts/Roboto-BoldItalic.ttf"),
            label = "assets/fonts/Roboto-BoldItalic.ttf",
        ),
        cjkCapable = false,
    )

    /**
     * The label gets an "assets/" prefix for logs, while the handle is resolved relative to
     * internal storage. The handle is created only when tryCandidate invokes the lambda.
     */
    private fun asset(path: String) = Candidate({ Gdx.files.internal(path) }, 0, "assets/$path")

    /**
     * Used for system font paths; faceIndex lets a candidate target a specific face inside a
     * collection file.
     */
    private fun absolute(path: String, faceIndex: Int = 0) =
        Candidate({ Gdx.files.absolute(path) }, faceIndex, path)

    /** The script's face in the Noto Sans CJK collection, whose face 0 is the Japanese one. */
    private fun notoCjkFace(script: CjkScript) = when (script) {
        CjkScript.Hans -> 2
        CjkScript.Hant -> 3
        CjkScript.Jpan -> 0
    }

    /**
     * lazyHandle defers creating the FileHandle, so building a candidate list touches no file
     * system, and any exception from creating the handle is caught per candidate in tryCandidate.
     */
    private data class Candidate(
        val lazyHandle: () -> FileHandle,
        val faceIndex: Int,
        val label: String,
    )

    /**
     * On Android, pass one accepts only files up to 12,582,912 bytes, and pass two repeats the
     * list with no cap. For example, with a 20 MB first candidate and an 8 MB third one, the third
     * wins on pass one. A candidate rejected on pass one for another reason is opened and probed
     * again on pass two. An empty list returns null.
     */
    private fun firstCjkFace(vararg candidates: Candidate): Face? {
        val preferSmall = Gdx.app.type == Application.ApplicationType.Android
        if (preferSmall) {
            for (c in candidates) {
                tryCandidate(c, maxBytes = ANDROID_PREFERRED_MAX_BYTES)?.let { return it }
            }
        }
        for (c in candidates) {
            tryCandidate(c, maxBytes = Long.MAX_VALUE)?.let { return it }
        }
        return null
    }

    /**
     * Checks run from cheapest to most expensive: handle creation, existence, name check, size,
     * and finally the FreeType probe. Any failing step returns null, so the caller moves on to the
     * next candidate.
     */
    private fun tryCandidate(c: Candidate, maxBytes: Long): Face? {
        val h = try {
            c.lazyHandle()
        } catch (t: Throwable) {
            return null
        }
        if (!handleExists(h)) return null
        // The check runs on the label, which holds the full path, so directory names count as well
        // as the file name.
        if (looksLikeVariableFont(c.label)) {
            Gdx.app.debug(TAG, "Skip variable font candidate ${c.label}")
            return null
        }
        val size = handleLength(h)
        // An unknown size (-1 from handleLength) never defers a candidate, so unsized files go
        // straight to probing even on the capped pass.
        if (size >= 0 && size > maxBytes) {
            Gdx.app.debug(TAG, "Defer large font ${c.label} (${size}B > $maxBytes)")
            return null
        }
        if (!probeCjk(h, c.faceIndex)) return null
        return Face(file = h, faceIndex = c.faceIndex, label = c.label)
    }

    /**
     * A handle whose existence check throws is treated as absent instead of aborting the whole
     * candidate walk.
     */
    private fun handleExists(h: FileHandle): Boolean = try {
        h.exists()
    } catch (t: Throwable) {
        false
    }

    /** Returns -1 if unknown. */
    private fun handleLength(h: FileHandle): Long = try {
        // The -1 sentinel lets tryCandidate skip the size cap when the length cannot be read.
        h.length()
    } catch (t: Throwable) {
        -1L
    }

    /**
     * The label is lowercased first, so "VF" and "Variable" also match. For example,
     * "fonts/NotoSansSC-VF.ttf" matches "vf" and is skipped.
     */
    private fun looksLikeVariableFont(label: String): Boolean {
        val n = label.lowercase()
        return "vf" in n || "variable" in n || "vfcn" in n || "vftc" in n
    }

    /**
     * A face qualifies as Han-capable if any one of these three code points has a glyph.
     */
    private val CJK_PROBE = intArrayOf('中'.code, '和'.code, '牌'.code)

    /**
     * Latin probes; a face with Han glyphs but none of these is skipped.
     */
    private val XHEIGHT_PROBE = intArrayOf('x'.code, 'X'.code, 'v'.code, 'V'.code, 'm'.code)

    /**
     * Treats a throwing glyph lookup as a missing glyph, so one bad lookup cannot abort the any()
     * loop in probeCjk.
     */
    private fun FreeTypeFontGenerator.hasGlyphQuietly(code: Int): Boolean = try {
        hasGlyph(code)
    } catch (t: Throwable) {
        false
    }

    /**
     * Called from probeCjk's finally block, so a failing dispose cannot replace the probe's result
     * with an exception.
     */
    private fun FreeTypeFontGenerator.disposeQuietly() {
        try {
            dispose()
        } catch (t: Throwable) {
            // ignore
        }
    }

    /**
     * gen is declared outside the try so that the finally block can dispose it. It stays null when
     * the constructor throws (for example on an unreadable file or a face index out of range), and
     * that failure is logged and yields false.
     */
    private fun probeCjk(file: FileHandle, faceIndex: Int): Boolean {
        var gen: FreeTypeFontGenerator? = null
        return try {
            gen = FreeTypeFontGenerator(file, faceIndex)
            // any() stops at the first code point found, so a face with '中' needs only one lookup.
            val hasHan = CJK_PROBE.any { gen.hasGlyphQuietly(it) }
            if (!hasHan) {
                return false
            }
            // Requires at least one of the Latin probe glyphs, so a Han-only face fails even
            // though it has Han glyphs.
            val hasMetrics = XHEIGHT_PROBE.any { gen.hasGlyphQuietly(it) }
            if (!hasMetrics) {
                Gdx.app.debug(
                    TAG,
                    "Skip ${file.path()} face=$faceIndex: Han present but no x-height Latin",
                )
            }
            hasMetrics
        } catch (t: Throwable) {
            Gdx.app.log(TAG, "Skip font ${file.path()} face=$faceIndex: ${t.message}")
            false
        } finally {
            gen?.disposeQuietly()
        }
    }

    // --- System fonts ---

    private fun systemRegularCandidates(script: CjkScript): Array<Candidate> {
        // Candidate order within each branch is the search priority, because firstCjkFace returns
        // the first match. Application types with no branch yield an empty array, which makes
        // firstCjkFace return null at once.
        val list = ArrayList<Candidate>(32)
        when (Gdx.app.type) {
            Application.ApplicationType.Android -> {
                when (script) {
                    CjkScript.Hans -> {
                        list += absolute("/system/fonts/DroidSansChinese.ttf")
                        list += absolute("/system/fonts/DroidSansFallback.ttf")
                        list += absolute("/system/fonts/DroidSansFallbackFull.ttf")
                        list += absolute("/system/fonts/NotoSansSC-Regular.otf")
                        list += absolute("/system/fonts/NotoSansSC-Regular.ttf")
                        list += absolute("/system/fonts/NotoSansCJKsc-Regular.otf")
                        list += absolute("/system/fonts/NotoSansHans-Regular.otf")
                        list += absolute("/system/fonts/HyphenFallback.ttf")
                        // The explicit 0 targets the first face of the collection here, unlike the
                        // desktop non-Windows branch, which picks the face per script with
                        // notoCjkFace.
                        list += absolute("/system/fonts/NotoSansCJK-Regular.ttc", 0)
                        list += absolute("/system/fonts/NotoSansCJK-Regular.otf")
                    }
                    CjkScript.Hant -> {
                        list += absolute("/system/fonts/NotoSansTC-Regular.otf")
                        list += absolute("/system/fonts/NotoSansCJKtc-Regular.otf")
                        list += absolute("/system/fonts/NotoSansHK-Regular.otf")
                        list += absolute("/system/fonts/DroidSansFallback.ttf")
                        list += absolute("/system/fonts/DroidSansFallbackFull.ttf")
                        list += absolute("/system/fonts/NotoSansCJK-Regular.ttc", 0)
                    }
                    CjkScript.Jpan -> {
                        list += absolute("/system/fonts/NotoSansJP-Regular.otf")
                        list += absolute("/system/fonts/NotoSansCJKjp-Regular.otf")
                        list += absolute("/system/fonts/DroidSansJapanese.ttf")
                        list += absolute("/system/fonts/NotoSerifCJK-Regular.ttc", 0)
                        list += absolute("/system/fonts/DroidSansFallback.ttf")
                        list += absolute("/system/fonts/NotoSansCJK-Regular.ttc", 0)
                    }
                }
            }
            Application.ApplicationType.Desktop -> {
                // isWindows is tested before isMac. A missing os.name property matches neither
                // test, so the desktop lists take the final else branch.
                if (isWindows()) {
                    when (script) {
                        CjkScript.Hans -> {
                            list += absolute("C:/Windows/Fonts/msyh.ttc", 0)
                            list += absolute("C:/Windows/Fonts/msyhl.ttc", 0)
                            list += absolute("C:/Windows/Fonts/simhei.ttf")
                            list += absolute("C:/Windows/Fonts/simsun.ttc", 0)
                            list += absolute("C:/Windows/Fonts/NotoSansSC-Regular.otf")
                            list += absolute("C:/Windows/Fonts/NotoSansCJKsc-Regular.otf")
                            list += absolute("C:/Windows/Fonts/SourceHanSansSC-Regular.otf")
                        }
                        CjkScript.Hant -> {
                            list += absolute("C:/Windows/Fonts/msjh.ttc", 0)
                            list += absolute("C:/Windows/Fonts/mingliu.ttc", 0)
                            list += absolute("C:/Windows/Fonts/kaiu.ttf")
                            list += absolute("C:/Windows/Fonts/NotoSansTC-Regular.otf")
                            list += absolute("C:/Windows/Fonts/NotoSansHK-Regular.otf")
                            list += absolute("C:/Windows/Fonts/msyh.ttc", 0)
                        }
                        CjkScript.Jpan -> {
                            list += absolute("C:/Windows/Fonts/yugothic.ttf")
                            list += absolute("C:/Windows/Fonts/YuGothR.ttc", 0)
                            list += absolute("C:/Windows/Fonts/msgothic.ttc", 0)
                            list += absolute("C:/Windows/Fonts/meiryo.ttc", 0)
                            list += absolute("C:/Windows/Fonts/NotoSansJP-Regular.otf")
                            list += absolute("C:/Windows/Fonts/msyh.ttc", 0)
                        }
                    }
                } else if (isMac()) {
                    when (script) {
                        CjkScript.Hans -> {
                            list += absolute("/System/Library/Fonts/PingFang.ttc", 0)
                            list += absolute("/System/Library/Fonts/STHeiti Light.ttc", 0)
                            list += absolute("/System/Library/Fonts/Hiragino Sans GB.ttc", 0)
                            list += absolute("/Library/Fonts/Arial Unicode.ttf")
                        }
                        CjkScript.Hant -> {
                            list += absolute("/System/Library/Fonts/PingFang.ttc", 0)
                            list += absolute("/System/Library/Fonts/STHeiti Light.ttc", 0)
                            list += absolute("/Library/Fonts/Arial Unicode.ttf")
                        }
                        CjkScript.Jpan -> {
                            list += absolute("/System/Library/Fonts/ヒラギノ角ゴシック W3.ttc", 0)
                            list += absolute("/System/Library/Fonts/Hiragino Sans GB.ttc", 0)
                            list += absolute("/System/Library/Fonts/PingFang.ttc", 0)
                            list += absolute("/Library/Fonts/Arial Unicode.ttf")
                        }
                    }
                } else {
                    // The same collection is tried under three install directories, each with the
                    // face index chosen for the script.
                    list += absolute("/usr/share/fonts/opentype/noto/NotoSansCJK-Regular.ttc", notoCjkFace(script))
                    list += absolute("/usr/share/fonts/truetype/noto/NotoSansCJK-Regular.ttc", notoCjkFace(script))
                    list += absolute("/usr/share/fonts/noto-cjk/NotoSansCJK-Regular.ttc", notoCjkFace(script))
                    // Adds exactly one single-script file for the current script between the
                    // collections and the generic fallbacks.
                    list += when (script) {
                        CjkScript.Hans -> absolute("/usr/share/fonts/opentype/noto/NotoSansCJKsc-Regular.otf")
                        CjkScript.Hant -> absolute("/usr/share/fonts/opentype/noto/NotoSansCJKtc-Regular.otf")
                        CjkScript.Jpan -> absolute("/usr/share/fonts/opentype/noto/NotoSansCJKjp-Regular.otf")
                    }
                    list += absolute("/usr/share/fonts/truetype/wqy/wqy-microhei.ttc", 0)
                    list += absolute("/usr/share/fonts/truetype/droid/DroidSansFallbackFull.ttf")
                }
            }
            Application.ApplicationType.iOS -> {
                // iOS uses the same three paths for every script, so all scripts receive the same
                // face index 0.
                list += absolute("/System/Library/Fonts/Core/PingFang.ttc", 0)
                list += absolute("/System/Library/Fonts/LanguageSupport/PingFang.ttc", 0)
                list += absolute("/System/Library/Fonts/Cache/PingFang.ttc", 0)
            }
            else -> {}
        }
        return list.toTypedArray()
    }

    /**
     * The lists are shorter than the regular ones because a missing bold face falls back to the
     * regular face in resolveCjkFamily. On Android, the same candidates are used for every script.
     */
    private fun systemBoldCandidates(script: CjkScript): Array<Candidate> {
        val list = ArrayList<Candidate>(16)
        when (Gdx.app.type) {
            Application.ApplicationType.Android -> {
                list += absolute("/system/fonts/DroidSansChinese.ttf")
                list += absolute("/system/fonts/DroidSansFallback.ttf")
                list += absolute("/system/fonts/NotoSansSC-Bold.otf")
                list += absolute("/system/fonts/NotoSansCJKsc-Bold.otf")
                list += absolute("/system/fonts/NotoSansCJK-Bold.ttc", 0)
            }
            Application.ApplicationType.Desktop -> {
                if (isWindows()) {
                    when (script) {
                        CjkScript.Hans -> {
                            list += absolute("C:/Windows/Fonts/msyhbd.ttc", 0)
                            list += absolute("C:/Windows/Fonts/simhei.ttf")
                            list += absolute("C:/Windows/Fonts/NotoSansSC-Bold.otf")
                        }
                        CjkScript.Hant -> {
                            list += absolute("C:/Windows/Fonts/msjhbd.ttc", 0)
                            list += absolute("C:/Windows/Fonts/msyhbd.ttc", 0)
                        }
                        CjkScript.Jpan -> {
                            list += absolute("C:/Windows/Fonts/YuGothB.ttc", 0)
                            list += absolute("C:/Windows/Fonts/msgothic.ttc", 0)
                        }
                    }
                    // The early return keeps Windows results out of the shared mac/else code
                    // below.
                    return list.toTypedArray()
                }
                if (isMac()) {
                    // Unlike the regular list, this candidate uses face index 1 of the collection.
                    list += absolute("/System/Library/Fonts/PingFang.ttc", 1)
                    list += absolute("/System/Library/Fonts/STHeiti Medium.ttc", 0)
                } else {
                    list += absolute("/usr/share/fonts/opentype/noto/NotoSansCJK-Bold.ttc", notoCjkFace(script))
                    list += absolute("/usr/share/fonts/truetype/noto/NotoSansCJK-Bold.ttc", notoCjkFace(script))
                    list += absolute("/usr/share/fonts/noto-cjk/NotoSansCJK-Bold.ttc", notoCjkFace(script))
                }
            }
            else -> {}
        }
        return list.toTypedArray()
    }

    /**
     * The OS name is lowercased so that the contains() checks in isWindows and isMac ignore case.
     */
    private fun getOsName(): String = System.getProperty("os.name").orEmpty().lowercase()

    private fun isWindows(): Boolean = getOsName().contains("win")

    /**
     * Calls getOsName twice, so the system property is read again for the second test.
     */
    private fun isMac(): Boolean = getOsName().contains("mac") || getOsName().contains("darwin")
}
