/*
 * Fetches notices and acknowledges seen ones over HTTP through the libGDX networking layer,
 * authenticating each request with a bearer token. Both operations build a request from
 * ApiConfig.baseUrl with a 15-second timeout and send it asynchronously. They map status codes,
 * transport failures and cancellation into a Result wrapping NoticeException. Every network
 * outcome reaches the callback through post, so callers get results on the app thread rather than
 * the network thread.
 */
package valtaren.zungjunggame.net

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Net
import valtaren.zungjunggame.platform.postToAppThread

object NoticeApi : NoticeLister, NoticeMarker {

    override fun list(token: String, onDone: (Result<NoticeList>) -> Unit) {
        val request = Net.HttpRequest(Net.HttpMethods.GET).apply {
            url = "${ApiConfig.baseUrl.trimEnd(*charArrayOf())}/notices"
            timeOut = 15_000
            setHeader("Accept", "application/json")
            setHeader("Authorization", "Bearer $token")
        }
        Gdx.net.sendHttpRequest(request, object : Net.HttpResponseListener {
            override fun handleHttpResponse(httpResponse: Net.HttpResponse) {
                val status = httpResponse.status.statusCode
                val body = httpResponse.resultAsString
                val result = when (status) {
                    // A parse failure in NoticeJson.parseList is caught by runCatching and
                    // delivered as a failure instead of escaping the network callback.
                    200 -> runCatching { NoticeJson.parseList(body) }
                    // unauthorized = true marks a 401 so callers can tell a rejected token apart
                    // from other failures.
                    401 -> Result.failure(NoticeException(AuthJson.parseErrorMessage(body, "Unauthorized"), unauthorized = true))
                    else -> Result.failure(NoticeException(AuthJson.parseErrorMessage(body, "Notices failed ($status)")))
                }
                post { onDone(result) }
            }

            override fun failed(t: Throwable) {
                // The throwable is kept as the cause, and a generic message stands in when it has
                // no message of its own.
                post { onDone(Result.failure(NoticeException(t.message ?: "Could not reach the server", t))) }
            }

            override fun cancelled() {
                post { onDone(Result.failure(NoticeException("Notices request cancelled"))) }
            }
        })
    }

    override fun markSeen(token: String, ids: List<Long>, onDone: (Result<Unit>) -> Unit) {
        // No ids to ack — skip the round trip entirely.
        if (ids.isEmpty()) {
            // This is called directly rather than through post, so with an empty list the callback
            // runs synchronously on the caller's thread before markSeen returns.
            onDone(Result.success(Unit))
            return
        }
        val request = Net.HttpRequest(Net.HttpMethods.POST).apply {
            url = "${ApiConfig.baseUrl.trimEnd(*charArrayOf())}/notices/seen"
            timeOut = 15_000
            setHeader("Content-Type", "application/json")
            setHeader("Accept", "application/json")
            setHeader("Authorization", "Bearer $token")
            content = NoticeJson.seenRequestBody(ids)
        }
        Gdx.net.sendHttpRequest(request, object : Net.HttpResponseListener {
            override fun handleHttpResponse(httpResponse: Net.HttpResponse) {
                val status = httpResponse.status.statusCode
                val body = httpResponse.resultAsString
                // Both 200 and 204 count as success.
                val result: Result<Unit> = when (status) {
                    200, 204 -> Result.success(Unit)
                    401 -> Result.failure(NoticeException(AuthJson.parseErrorMessage(body, "Unauthorized"), unauthorized = true))
                    else -> Result.failure(NoticeException(AuthJson.parseErrorMessage(body, "Notices failed ($status)")))
                }
                post { onDone(result) }
            }

            override fun failed(t: Throwable) {
                post { onDone(Result.failure(NoticeException(t.message ?: "Could not reach the server", t))) }
            }

            override fun cancelled() {
                post { onDone(Result.failure(NoticeException("Notices request cancelled"))) }
            }
        })
    }

    private fun post(action: () -> Unit) = postToAppThread(action)
}
