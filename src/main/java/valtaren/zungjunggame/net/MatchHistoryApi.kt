/*
 * Fetches one page of the caller's match history with an HTTP GET through libGDX's Net module and
 * reports a Result of MatchList. A 200 body is parsed as JSON, a 401 becomes a failure flagged
 * unauthorized, and other status codes, transport errors and cancellation become
 * MatchHistoryException failures. Each listener path hands its result to Gdx.app.postRunnable, so
 * onDone runs on the render thread.
 */
package valtaren.zungjunggame.net

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Net

object MatchHistoryApi : MatchHistorySender {
    override fun list(
        token: String,
        limit: Int,
        offset: Int,
        onDone: (Result<MatchList>) -> Unit,
    ) {
        val request = Net.HttpRequest(Net.HttpMethods.GET).apply {
            // trimEnd('/') keeps a trailing slash on the base from doubling, so a base of
            // "host/api/" gives "host/api/matches?limit=20&offset=40".
            url = "${ApiConfig.baseUrl.trimEnd('/')}/matches?limit=$limit&offset=$offset"
            // libGDX takes this in milliseconds, so this is ten seconds.
            timeOut = 10_000
            setHeader("Accept", "application/json")
            setHeader("Authorization", "Bearer $token")
        }

        Gdx.net.sendHttpRequest(
            request,
            object : Net.HttpResponseListener {
                override fun handleHttpResponse(httpResponse: Net.HttpResponse) {
                    val code = httpResponse.status.statusCode
                    val body = httpResponse.resultAsString
                    val result = when (code) {
                        // runCatching turns a malformed body into a failure rather than an
                        // exception thrown on the network thread.
                        200 -> runCatching { MatchHistoryJson.parseList(body) }
                        // The unauthorized flag lets callers tell a rejected token apart from
                        // other errors.
                        401 -> Result.failure(
                            MatchHistoryException(
                                AuthJson.parseErrorMessage(body, "Unauthorized"),
                                unauthorized = true,
                            ),
                        )
                        else -> Result.failure(
                            MatchHistoryException(
                                AuthJson.parseErrorMessage(body, "Match history failed ($code)"),
                            ),
                        )
                    }
                    // Deliver the result on the render thread.
                    Gdx.app.postRunnable { onDone(result) }
                }

                // The throwable is kept as the cause, and its message is used when it has one.
                override fun failed(t: Throwable) {
                    Gdx.app.postRunnable {
                        onDone(
                            Result.failure(
                                MatchHistoryException(
                                    t.message ?: "Could not reach the server",
                                    cause = t,
                                ),
                            ),
                        )
                    }
                }

                override fun cancelled() {
                    Gdx.app.postRunnable {
                        onDone(
                            Result.failure(
                                MatchHistoryException("Match history request cancelled"),
                            ),
                        )
                    }
                }
            },
        )
    }
}
