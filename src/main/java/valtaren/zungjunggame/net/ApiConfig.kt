package valtaren.zungjunggame.net

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx

/**
 * Central API base URL. A baked-in URL, once accepted, takes precedence over
 * the dev URL file.
 */
internal object ApiConfig {

    const val DEFAULT_BASE_URL: String = "http://127.0.0.1:8080"

    /** Normalized URL last passed to [bakeBaseUrl], or `null` when none was accepted. */
    var bakedBaseUrl: String? = null
        private set

    /** The effective API base URL used by HTTP clients. */
    var baseUrl: String = DEFAULT_BASE_URL

    /**
     * Stores the normalized form of [raw] as [bakedBaseUrl] and, when it is
     * usable, makes it the current [baseUrl]. Returns whether it was usable.
     */
    fun bakeBaseUrl(raw: String?): Boolean {
        val normalized = normalizeBaseUrl(raw ?: "")
        bakedBaseUrl = normalized
        if (normalized != null) baseUrl = normalized
        return normalized != null
    }

    fun normalizeBaseUrl(raw: String): String? {
        val t = raw.trim().trimEnd('/')
        if (t.isEmpty() || t.startsWith("#")) return null
        return t
    }

    /**
     * Picks the first usable URL among the query parameter, the configured
     * global and the window origin (ignoring a literal "null" origin), then
     * [fallback], then [DEFAULT_BASE_URL].
     */
    fun resolveWebBaseUrl(
        queryParam: String?,
        configGlobal: String?,
        windowOrigin: String?,
        fallback: String = DEFAULT_BASE_URL,
    ): String {
        normalizeBaseUrl(queryParam ?: "")?.let { return it }
        normalizeBaseUrl(configGlobal ?: "")?.let { return it }
        normalizeBaseUrl(windowOrigin ?: "")?.let { if (it != "null") return it }
        return normalizeBaseUrl(fallback) ?: DEFAULT_BASE_URL
    }

    fun hostFromUrl(url: String): String? {
        val rest = url.substringAfter("://", "")
        if (rest.isEmpty()) return null
        return rest.substringBefore('/').substringBefore(':')
    }

    fun samePrefix24(a: String, b: String): Boolean {
        val ap = a.split('.')
        val bp = b.split('.')
        if (ap.size != 4 || bp.size != 4) return false
        return ap[0] == bp[0] && ap[1] == bp[1] && ap[2] == bp[2]
    }

    /**
     * Returns the first candidate URL whose host shares the device's /24
     * prefix, otherwise the first usable candidate.
     */
    fun pickBaseUrl(deviceIp: String?, urls: List<String>): String? {
        val candidates = urls.mapNotNull { normalizeBaseUrl(it) }
        if (candidates.isEmpty()) return null

        val ip = deviceIp?.trim()?.takeIf { it.isNotEmpty() }
        if (ip != null) {
            val second = candidates.firstOrNull { url -> hostFromUrl(url)?.let { samePrefix24(it, ip) } == true }
            if (second != null) return second
        }
        return candidates.first()
    }

    fun applyDevUrlFile(text: String, deviceIp: String? = null) {
        if (bakedBaseUrl != null) return
        pickBaseUrl(deviceIp, text.lineSequence().toList())?.let { baseUrl = it }
    }

    /**
     * Updates [baseUrl] from the local `dev-api-url.txt` file on Android when
     * no baked-in URL is set. Any failure is ignored.
     */
    fun loadFromLocalFile(deviceIp: String? = null) {
        if (bakedBaseUrl != null) return
        runCatching {
            if (Gdx.app?.type != Application.ApplicationType.Android) return
            val f = Gdx.files.local(DEV_URL_FILE)
            if (!f.exists()) return
            val text = f.readString()
            applyDevUrlFile(text, deviceIp)
        }
    }

    const val DEV_URL_FILE: String = "dev-api-url.txt"
}
