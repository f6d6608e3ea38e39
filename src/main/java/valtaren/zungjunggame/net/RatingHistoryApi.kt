/*
 * Fetches one rating history page with an HTTP GET and reports a page or a typed failure to a
 * callback. The URL joins the configured base URL, a path chosen by the query's target and query
 * parameters chosen by the query kind. The libGDX response listener maps status and body to a
 * Result and posts only the callback to the app thread. The returned handle cancels the underlying
 * request.
 */
package valtaren.zungjunggame.net

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Net
import com.badlogic.gdx.utils.TimeUtils
import valtaren.zungjunggame.platform.postToAppThread
import valtaren.zungjunggame.ui.stack.RatingHistoryTarget

/**
 * Fetches rating history pages over HTTP. Completions are posted to the app thread via
 * [postToAppThread].
 */
object RatingHistoryApi : RatingHistorySender {
    /**
     * Serves both as the request timeout and as the threshold that transportFailure uses to label
     * a failure as Timeout rather than Network.
     */
    const val TIMEOUT_MS = 15_000L

    override fun fetch(
        query: RatingHistoryQuery,
        token: String?,
        onDone: (Result<RatingHistoryPage>) -> Unit
    ): RatingHistoryHandle {
        // Taken before sending so that failed can measure how long the request ran.
        val startedAt = TimeUtils.millis()
        val request = Net.HttpRequest(Net.HttpMethods.GET).apply {
            // Trailing slashes are trimmed because every path starts with one, so a base ending in
            // "api/" still yields "api/me/rating-history".
            setUrl("${ApiConfig.baseUrl.trimEnd('/')}${pathOf(query)}${parametersOf(query)}")
            setTimeOut(TIMEOUT_MS.toInt())
            setHeader("Accept", "application/json")
            // A null token sends the request with no Authorization header at all.
            if (token != null) setHeader("Authorization", "Bearer $token")
        }
        Gdx.net.sendHttpRequest(request, object : Net.HttpResponseListener {
            override fun handleHttpResponse(httpResponse: Net.HttpResponse) {
                val code = httpResponse.status.statusCode
                val body = httpResponse.resultAsString
                // Status mapping and JSON parsing run on the listener's thread; only onDone is
                // deferred to the app thread.
                val result = resultOf(code, body)
                postToAppThread { onDone(result) }
            }

            override fun failed(t: Throwable) {
                val failure = transportFailure(t, TimeUtils.millis() - startedAt)
                postToAppThread { onDone(Result.failure(failure)) }
            }

            override fun cancelled() {
                // A cancelled request is reported as a Network failure, which counts as retryable.
                postToAppThread { onDone(Result.failure(RatingHistoryFailure.Network("Rating history request cancelled"))) }
            }
        })
        return RatingHistoryHandle {
            // The safe call makes cancel do nothing when Gdx.net is null.
            Gdx.net?.cancelHttpRequest(request)
        }
    }

    private fun pathOf(query: RatingHistoryQuery): String = when (val target = query.target) {
        RatingHistoryTarget.Self -> "/me/rating-history"
        is RatingHistoryTarget.Player -> "/players/${encodePathSegment(target.historyId)}/rating-history"
    }

    private fun parametersOf(query: RatingHistoryQuery): String = when (query) {
        is RatingHistoryQuery.AllTime -> ""
        is RatingHistoryQuery.Tiles -> "?level=${query.level}&tiles=${query.tiles.joinToString(",")}"
    }

    /**
     * Works on the UTF-8 bytes, so "a b/c" becomes "a%20b%2Fc" and a multi-byte character becomes
     * one escape per byte.
     */
    private fun encodePathSegment(value: String): String = buildString(value.length) {
        for (byte in value.encodeToByteArray()) {
            // Kotlin bytes are signed, so masking maps a byte of -61 to 195 before the range
            // checks and nibble lookups.
            val octet = byte.toInt() and 0xFF
            // RFC 3986 unreserved bytes pass through; everything else — including every
            // separator such as / ? # and space — is percent-escaped byte-by-byte.
            val unreserved = octet in 'A'.code..'Z'.code || octet in 'a'.code..'z'.code ||
                octet in '0'.code..'9'.code ||
                octet == '-'.code || octet == '.'.code || octet == '_'.code || octet == '~'.code
            if (unreserved) {
                append(octet.toChar())
            } else {
                append('%')
                // High nibble then low nibble: '/' (0x2F) gives "%2F".
                append("0123456789ABCDEF"[octet ushr 4])
                append("0123456789ABCDEF"[octet and 0xF])
            }
        }
    }

    /**
     * Each error takes its message from the body when AuthJson can read one, else the fallback
     * text. Any code not listed, such as 403 or 500, becomes Server.
     */
    private fun resultOf(status: Int, body: String): Result<RatingHistoryPage> = when (status) {
        200 -> parse(body)
        401 -> Result.failure(RatingHistoryFailure.Unauthorized(AuthJson.parseErrorMessage(body, "Unauthorized")))
        404 -> Result.failure(RatingHistoryFailure.NotFound(AuthJson.parseErrorMessage(body, "Resource not found")))
        400 -> Result.failure(RatingHistoryFailure.Rejected(AuthJson.parseErrorMessage(body, "Rating history rejected ($status)")))
        else -> Result.failure(RatingHistoryFailure.Server(AuthJson.parseErrorMessage(body, "Rating history failed ($status)")))
    }

    /**
     * Any throwable from the parser becomes Unreadable and keeps the original as its cause.
     */
    private fun parse(body: String): Result<RatingHistoryPage> = try {
        Result.success(RatingHistoryJson.parsePage(body))
    } catch (error: Throwable) {
        Result.failure(RatingHistoryFailure.Unreadable(error.message ?: "Unreadable rating history response", error))
    }

    /**
     * A failure at 15000 ms or later is a Timeout; one after 2000 ms is a Network failure.
     */
    internal fun transportFailure(cause: Throwable, elapsedMs: Long): RatingHistoryFailure {
        val message = cause.message ?: "Could not reach the server"
        return if (elapsedMs >= TIMEOUT_MS) RatingHistoryFailure.Timeout(message, cause)
        else RatingHistoryFailure.Network(message, cause)
    }
}
