/*
 * Builds and sends three Bearer-authenticated challenge requests through Gdx.net and turns each
 * reply into a Result for the caller's onDone. Each method follows the same path: record a send
 * time, build the URL from ApiConfig.baseUrl, send, then map the status code to a parsed value or
 * a ShadowRankedWireException whose error separates unauthorized, refused, timed-out and network
 * failures. Every outcome, including transport failure and cancellation, reaches onDone only
 * through post. The object keeps no per-request state; the only shared value is TIMEOUT_MS.
 */
package valtaren.zungjunggame.net

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Net.HttpRequest
import com.badlogic.gdx.Net.HttpResponse
import com.badlogic.gdx.Net.HttpResponseListener
import com.badlogic.gdx.utils.TimeUtils
import valtaren.zungjunggame.platform.postToAppThread

/**
 * Shadow Ranked challenge requests over libGDX `Net`.
 *
 * Start (`POST`), attempts and hands (`GET`) call the challenge routes with a Bearer token.
 */
object ShadowRankedWire : ShadowRankedStartWire, ShadowRankedAttemptsWire, ShadowRankedHandsWire {

    /**
     * Used twice: as the libGDX request timeout and as the elapsed-time threshold
     * shadowRankedTransportFailure uses to tell a timeout from other network failures, so changing
     * it moves both.
     */
    const val TIMEOUT_MS = 15_000

    /**
     * Every listener branch sends its onDone call through here, so callbacks run via
     * postToAppThread rather than directly inside the HTTP listener.
     */
    private fun post(action: () -> Unit) {
        postToAppThread(action)
    }

    override fun start(
        token: String,
        rounds: ChallengeRounds,
        allowChicken: Boolean,
        onDone: (Result<ChallengeStart>) -> Unit,
    ) {
        // Taken before sending so failed can measure elapsed time; for example, a failure after
        // 15,200 ms is classed as Timeout and one after 800 ms as Network.
        val sentAt = TimeUtils.millis()
        val request = HttpRequest("POST").apply {
            // trimEnd('/') stops a trailing slash in the base URL from doubling, so a base ending
            // in /api/ or /api both yield /api/challenges.
            url = ApiConfig.baseUrl.trimEnd('/') + "/challenges"
            timeOut = TIMEOUT_MS
            setHeader("Content-Type", "application/json")
            setHeader("Accept", "application/json")
            setHeader("Authorization", "Bearer $token")
            content = ChallengeJson.startRequestBody(rounds, allowChicken)
        }
        Gdx.net.sendHttpRequest(
            request,
            object : HttpResponseListener {
                override fun handleHttpResponse(httpResponse: HttpResponse) {
                    val code = httpResponse.status.statusCode
                    val respBody = httpResponse.resultAsString
                    // Both 200 and 201 count as success here, unlike list and loadHands, which
                    // accept only 200. A null body throws inside runCatching, as does a parse
                    // error, so either becomes a failure carrying that raw exception rather than a
                    // ShadowRankedWireException.
                    val result: Result<ChallengeStart> = when (code) {
                        in 200..201 -> runCatching { ChallengeJson.parseStart(respBody!!) }
                        // 401 is the only status mapped to Unauthorized; every other non-success
                        // status, such as 404 or 500, becomes Refused with the code in its default
                        // text, e.g. "Shadow Ranked failed (500)".
                        401 -> Result.failure(
                            ShadowRankedWireException(
                                AuthJson.parseErrorMessage(respBody, "Unauthorized"),
                                ShadowRankedWireError.Unauthorized,
                            ),
                        )
                        else -> Result.failure(
                            ShadowRankedWireException(
                                AuthJson.parseErrorMessage(respBody, "Shadow Ranked failed ($code)"),
                                ShadowRankedWireError.Refused,
                            ),
                        )
                    }
                    // The result is fully built before posting, so only the onDone call is
                    // deferred to postToAppThread.
                    post { onDone(result) }
                }

                override fun failed(t: Throwable) {
                    // A transport failure has no status code, so the time since sentAt alone
                    // decides between Timeout and Network.
                    post { onDone(Result.failure(shadowRankedTransportFailure(t, TimeUtils.millis() - sentAt))) }
                }

                // Cancellation is reported as Refused, so callers cannot tell it apart from a
                // server refusal by the error kind alone.
                override fun cancelled() {
                    post {
                        onDone(
                            Result.failure(
                                ShadowRankedWireException(
                                    "Shadow Ranked request cancelled",
                                    ShadowRankedWireError.Refused,
                                ),
                            ),
                        )
                    }
                }
            },
        )
    }

    override fun list(
        token: String,
        limit: Int,
        cursor: String?,
        onDone: (Result<ChallengeList>) -> Unit,
    ) {
        val sentAt = TimeUtils.millis()
        // Yields ?limit=N and adds &cursor= only for a non-blank cursor; with limit 20 and a null
        // or blank cursor, the query is just ?limit=20.
        val query = buildString {
            append("?limit=").append(limit)
            if (!cursor.isNullOrBlank()) {
                append("&cursor=").append(cursor)
            }
        }
        val request = HttpRequest("GET").apply {
            url = ApiConfig.baseUrl.trimEnd('/') + "/challenges" + query
            timeOut = TIMEOUT_MS
            setHeader("Accept", "application/json")
            setHeader("Authorization", "Bearer $token")
        }
        Gdx.net.sendHttpRequest(
            request,
            object : HttpResponseListener {
                override fun handleHttpResponse(httpResponse: HttpResponse) {
                    val code = httpResponse.status.statusCode
                    val respBody = httpResponse.resultAsString
                    val result: Result<ChallengeList> = when (code) {
                        // Only 200 counts as success for the attempts list; a null body or a parse
                        // error becomes a failure through runCatching.
                        200 -> runCatching { ChallengeJson.parseList(respBody!!) }
                        401 -> Result.failure(
                            ShadowRankedWireException(
                                AuthJson.parseErrorMessage(respBody, "Unauthorized"),
                                ShadowRankedWireError.Unauthorized,
                            ),
                        )
                        else -> Result.failure(
                            ShadowRankedWireException(
                                AuthJson.parseErrorMessage(respBody, "Shadow Ranked attempts failed ($code)"),
                                ShadowRankedWireError.Refused,
                            ),
                        )
                    }
                    post { onDone(result) }
                }

                override fun failed(t: Throwable) {
                    post { onDone(Result.failure(shadowRankedTransportFailure(t, TimeUtils.millis() - sentAt))) }
                }

                override fun cancelled() {
                    post {
                        onDone(
                            Result.failure(
                                ShadowRankedWireException(
                                    "Shadow Ranked attempts request cancelled",
                                    ShadowRankedWireError.Refused,
                                ),
                            ),
                        )
                    }
                }
            },
        )
    }

    override fun loadHands(
        token: String,
        publicId: String,
        onDone: (Result<ChallengeHands>) -> Unit,
    ) {
        val sentAt = TimeUtils.millis()
        val request = HttpRequest("GET").apply {
            // publicId is placed into the path as given, between /challenges/ and /hands.
            url = ApiConfig.baseUrl.trimEnd('/') + "/challenges/$publicId/hands"
            timeOut = TIMEOUT_MS
            setHeader("Accept", "application/json")
            setHeader("Authorization", "Bearer $token")
        }
        Gdx.net.sendHttpRequest(
            request,
            object : HttpResponseListener {
                override fun handleHttpResponse(httpResponse: HttpResponse) {
                    val code = httpResponse.status.statusCode
                    val respBody = httpResponse.resultAsString
                    val result: Result<ChallengeHands> = when (code) {
                        200 -> runCatching { ChallengeJson.parseHands(respBody!!) }
                        // Unlike start and list, both failure branches here also attach the code
                        // that AuthJson.parseErrorCode reads from the body, exposed as
                        // ShadowRankedWireException.code.
                        401 -> Result.failure(
                            ShadowRankedWireException(
                                AuthJson.parseErrorMessage(respBody, "Unauthorized"),
                                ShadowRankedWireError.Unauthorized,
                                code = AuthJson.parseErrorCode(respBody),
                            ),
                        )
                        else -> Result.failure(
                            ShadowRankedWireException(
                                AuthJson.parseErrorMessage(respBody, "Shadow Ranked hands failed ($code)"),
                                ShadowRankedWireError.Refused,
                                code = AuthJson.parseErrorCode(respBody),
                            ),
                        )
                    }
                    post { onDone(result) }
                }

                override fun failed(t: Throwable) {
                    post { onDone(Result.failure(shadowRankedTransportFailure(t, TimeUtils.millis() - sentAt))) }
                }

                override fun cancelled() {
                    post {
                        onDone(
                            Result.failure(
                                ShadowRankedWireException(
                                    "Shadow Ranked hands request cancelled",
                                    ShadowRankedWireError.Refused,
                                ),
                            ),
                        )
                    }
                }
            },
        )
    }
}
