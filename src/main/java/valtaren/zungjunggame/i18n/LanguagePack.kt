package valtaren.zungjunggame.i18n

import com.badlogic.gdx.Gdx
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStreamReader
import java.io.Reader
import java.util.LinkedHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipInputStream

/**
 * 언어 압축 묶음(문자 표 묶음과 페이지 모음)을 열고 읽는다.
 *
 * 내부 자산(`lang/<태그>.zip`)에 압축이 없으면 [fetcher]로 받은 뒤 다시 읽는다.
 */
object LanguagePack {

    private const val ZIPS_DIR = "lang"
    private const val INDEX_PATH = "lang/index.txt"
    private const val PACK_ENTRY = "pack"
    private const val TAG = "LangPack"

    /** 압축 하나를 내려받는 경로다. 기본은 즉시 끝났다고 알린다. */
    fun interface Fetcher {
        /** [onReady]는 해당 압축이 내부 가져오기 장소에 놓인 뒤 호출된다. */
        fun fetch(tag: String, onReady: () -> Unit)
    }

    @Volatile
    var fetcher: Fetcher = Fetcher { _, onReady -> onReady() }

    private class ParsedZip(val bundle: ByteArray, val pages: Map<String, String>)
    private data class Pack(val tag: String, val bundle: ByteArray, val pages: Map<String, String>)

    @Volatile
    private var pack: Pack? = null

    // 압축이 열릴 때마다 그 태그와 함께 호출된다.
    private val openedListeners = CopyOnWriteArrayList<(String) -> Unit>()

    /** 지금 열린 압축의 언어다. 열려 있지 않으면 없다. */
    val openTag: String? get() = pack?.tag

    fun isOpen(tag: String): Boolean = pack?.tag == tag

    /** 압축이 열린 뒤 호출될 리스너를 등록하거나 뺀다. */
    fun addOpenedListener(l: (String) -> Unit) { openedListeners.add(l) }
    fun removeOpenedListener(l: (String) -> Unit) { openedListeners.remove(l) }

    /**
     * [tag]를 연다. 이미 열려 있으면 아무것도 하지 않는다. 내부 가져오기 장소에 있으면 읽고,
     * 없으면 [fetcher]로 받은 뒤 읽는다. 받은 뒤에도 없으면 열린 압축을 닫는다.
     */
    fun ensure(tag: String) {
        // Opening the same tag twice would reparse the zip and notify listeners again; this check
        // skips both.
        if (isOpen(tag)) { Gdx.app?.log(TAG, "ensure tag=$tag state=alreadyOpen"); return }
        val t0 = System.nanoTime()
        val internal = internalZip(tag)
        if (internal != null) {
            Gdx.app?.log(TAG, "ensure tag=$tag source=internal bytes=${internal.size} ms=${elapsed(t0)}")
            open(tag, internal); return
        }
        Gdx.app?.log(TAG, "ensure tag=$tag source=fetch bytes=absent ms=${elapsed(t0)}")
        try {
            // With the default fetcher the callback runs before fetch returns, so the pack is
            // opened or closed by the time ensure returns.
            fetcher.fetch(tag) {
                val t1 = System.nanoTime()
                val fetched = internalZip(tag)
                Gdx.app?.log(TAG, "fetched tag=$tag bytes=${fetched?.size ?: 0} ms=${elapsed(t1)}")
                open(tag, fetched)
            }
        } catch (t: Throwable) {
            // 내려받기가 실패하면 열린 압축을 닫는다.
            Gdx.app?.log(TAG, "ensure:failed tag=$tag ${t.javaClass.simpleName}: ${t.message}")
            // An exception thrown from inside the callback, including from a listener, is also
            // caught here and closes the pack.
            close()
        }
    }

    /** [startNs]부터 지난 밀리초다. */
    private fun elapsed(startNs: Long): Long = (System.nanoTime() - startNs) / 1_000_000

    /**
     * [bytes]를 압축으로 풀어 연다. 묶음과 페이지가 실제로 들었을 때만 그 태그를 적용하고,
     * 아니면 열린 압축을 닫고 false를 준다.
     */
    fun openBytes(tag: String, bytes: ByteArray): Boolean {
        val t0 = System.nanoTime()
        var zip: ParsedZip? = null
        try {
            zip = parseZip(bytes)
        } catch (t: Throwable) {
            Gdx.app?.log(TAG, "open:failed tag=$tag bytes=${bytes.size} ${t.javaClass.simpleName}: ${t.message}")
        }
        if (zip == null) {
            Gdx.app?.log(TAG, "open tag=$tag result=notAPack bytes=${bytes.size} ms=${elapsed(t0)}")
            close(); return false
        }
        // The pack is replaced as one object, so readers holding the old one see a consistent tag,
        // bundle and pages until they read the field again.
        pack = Pack(tag, zip.bundle, zip.pages)
        Gdx.app?.log(TAG, "open tag=$tag bundle=${zip.bundle.size}B pages=${zip.pages.size} ms=${elapsed(t0)}")
        // Listeners run on the caller's thread after the new pack is visible; one that throws
        // stops the rest and the exception leaves openBytes.
        openedListeners.forEach { it(tag) }
        return true
    }

    /** 열린 압축이 없거나 그 안에 해당 페이지가 없으면 없음이다. */
    fun readText(relativePath: String): String? {
        val p = pack ?: return null
        val key = normalize(relativePath)
        val out = p.pages[key]
        if (out == null) Gdx.app?.log(TAG, "read:miss tag=${p.tag} page=$key")
        return out
    }

    /** 열린 묶음의 바이트다. 없으면 없음이다. */
    fun bundleBytes(): ByteArray? = pack?.bundle

    /** 열린 묶음의 읽기다. 묶음이 없으면 없음이다. */
    fun bundleReader(): Reader? =
        pack?.bundle?.let { InputStreamReader(ByteArrayInputStream(it), Charsets.UTF_8) }

    // 한 번 읽은 뒤에는 다시 읽지 않는다.
    @Volatile private var indexCache: List<String>? = null

    /**
     * 목차(`lang/index.txt`)에 실린 언어의 태그다. 목차가 없으면 빈 목록을 주며, 그때는 캐시하지 않는다.
     */
    fun availableTags(): List<String> {
        indexCache?.let { return it }
        val t0 = System.nanoTime()
        val text = readIndexText()
        // The result is not cached here, so a missing index is looked for again on every call.
        if (text == null) {
            Gdx.app?.log(TAG, "index tags=0 source=absent ms=${elapsed(t0)}")
            return emptyList()
        }
        val tags = parseIndex(text)
        // Concurrent first calls may each read and parse the index; whichever writes last stays
        // cached.
        indexCache = tags
        Gdx.app?.log(TAG, "index tags=${tags.size} source=$INDEX_PATH ms=${elapsed(t0)}")
        return tags
    }

    /** 목차에 실린 언어인가. */
    fun isAvailable(tag: String): Boolean = tag in availableTags()

    /** 줄마다 앞뒤 공백을 지우고, 빈 줄과 `#`로 시작하는 줄은 뺀다. */
    fun parseIndex(text: String): List<String> =
        text.lineSequence().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.toList()

    // ── 시험 전용 ─────────────────────────────────────────────────────────

    /** 전역 상태를 비운다. 시험이 다른 시험의 상태에 기대지 않도록. */
    fun resetForTests() {
        pack = null; fetcher = Fetcher { _, onReady -> onReady() }; openedListeners.clear()
        indexCache = null
    }

    // ── 풀이 ─────────────────────────────────────────────────────────────

    private fun open(tag: String, bytes: ByteArray?) {
        if (bytes == null) close() else openBytes(tag, bytes)
    }
    private fun close() { pack = null }

    /**
     * For example ".\\a\\b.txt" becomes "a/b.txt". Only one leading "./" is removed, while every
     * leading slash is trimmed.
     */
    private fun normalize(relativePath: String): String =
        relativePath.replace('\\', '/').removePrefix("./").trimStart('/')

    private fun parseZip(bytes: ByteArray): ParsedZip? {
        var packBytes: ByteArray? = null
        ZipInputStream(ByteArrayInputStream(bytes)).use { zin ->
            var entry = zin.nextEntry
            while (entry != null) {
                if (!entry.isDirectory && normalize(entry.name) == PACK_ENTRY) {
                    // If several entries normalize to "pack", the last one read wins.
                    packBytes = zin.readBytes()
                }
                zin.closeEntry()
                entry = zin.nextEntry
            }
        }
        // A zip with no "pack" entry yields null, which openBytes treats like unreadable bytes and
        // closes the open pack.
        return packBytes?.let { parsePack(it) }
    }

    // 첫 줄은 묶음 길이, 그 뒤로 묶음 바이트와 페이지들이 이어진다.
    private fun parsePack(bytes: ByteArray): ParsedZip? {
        val firstNl = indexOfNewline(bytes, 0)
        if (firstNl < 0) return null
        // The length line is read as ASCII and trimmed, so a trailing carriage return or spaces
        // are accepted.
        val bundleLen = String(bytes, 0, firstNl, Charsets.US_ASCII).trim().toIntOrNull() ?: return null
        val bundleStart = firstNl + 1
        // A length of zero is allowed and gives an empty bundle; a length past the end of the data
        // rejects the whole pack, while bad pages later only stop page reading.
        if (bundleLen < 0 || bundleStart + bundleLen > bytes.size) return null
        val bundle = bytes.copyOfRange(bundleStart, bundleStart + bundleLen)

        val pages = parsePages(bytes, bundleStart + bundleLen)
        return ParsedZip(bundle, pages)
    }

    // 페이지마다 경로 줄, 길이 줄, 그 길이만큼의 본문이 온다.
    private fun parsePages(bytes: ByteArray, offset: Int): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        var i = offset
        while (i < bytes.size) {
            val pathEnd = indexOfNewline(bytes, i)
            if (pathEnd < 0) break
            val path = normalize(String(bytes, i, pathEnd - i, Charsets.UTF_8))
            i = pathEnd + 1
            val lenEnd = indexOfNewline(bytes, i)
            if (lenEnd < 0) break
            val len = String(bytes, i, lenEnd - i, Charsets.US_ASCII).trim().toIntOrNull() ?: break
            i = lenEnd + 1
            // Any malformed or truncated page stops reading there; pages already read are kept, so
            // a damaged tail still opens with fewer pages.
            if (path.isEmpty() || len < 0 || i + len > bytes.size) break
            // A repeated path keeps the last body read, but its place in the map stays where the
            // path first appeared.
            out[path] = String(bytes, i, len, Charsets.UTF_8)
            i += len
        }
        return out
    }

    private fun indexOfNewline(bytes: ByteArray, from: Int): Int {
        var k = from
        while (k < bytes.size) { if (bytes[k] == 0x0A.toByte()) return k; k++ }
        return -1
    }

    private fun internalZip(tag: String): ByteArray? = try {
        val path = "$ZIPS_DIR/$tag.zip"
        // Without a started engine the file is looked up under an assets folder near the working
        // directory, so the same code also runs outside the app.
        if (Gdx.app != null && Gdx.files != null) {
            val h = Gdx.files.internal(path)
            if (h.exists()) h.readBytes() else null
        } else {
            findAssetsRoot()?.let { File(it, path).takeIf(File::isFile)?.readBytes() }
        }
    } catch (_: Throwable) {
        null
    }

    private fun readIndexText(): String? = try {
        if (Gdx.app != null && Gdx.files != null) {
            val h = Gdx.files.internal(INDEX_PATH)
            if (h.exists()) h.readString("UTF-8") else null
        } else {
            findAssetsRoot()?.let { File(it, INDEX_PATH).takeIf(File::isFile)?.readText(Charsets.UTF_8) }
        }
    } catch (_: Throwable) {
        null
    }

    /** 엔진이 시작되지 않았을 때 작업 디렉터리 근처에서 `lang` 폴더를 가진 assets 폴더를 찾는다. */
    private fun findAssetsRoot(): File? {
        val cwd = File(".").canonicalFile
        val candidates = listOf(
            File(cwd, "assets"),
            File(cwd.parentFile, "assets"),
            File(cwd, "../assets")
        )
        // Candidates are checked in order, and the first one holding a "lang" directory is used.
        return candidates.firstOrNull { File(it, "lang").isDirectory }
    }
}
