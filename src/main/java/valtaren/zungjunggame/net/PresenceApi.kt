/*
 * Sends presence calls to the server over libGDX HTTP: a heartbeat that reports the player's
 * activity and queue preferences and returns a PresenceSnapshot, and a leave call. Both build a
 * POST with a bearer token and turn the HTTP status into a Result. Every outcome, whether a
 * response, a transport failure or a cancellation, reaches the caller through postCallback. Errors
 * are PresenceException, with unauthorized set only on a 401.
 */
package valtaren.zungjunggame.net

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Net
import valtaren.zungjunggame.platform.postToAppThread

object PresenceApi : PresenceSender {

    /**
     * Reports activity and the optional queue filters minOtherHumans, rounds and chicken in a JSON
     * body; the nullable values are passed unchanged to PresenceJson.heartbeatRequestBody, which
     * decides how they are encoded.
     */
    override fun heartbeat(
        token: String,
        activity: PresenceActivity,
        minOtherHumans: Int?,
        rounds: QueueRounds?,
        chicken: QueueChicken?,
        onDone: (Result<PresenceSnapshot>) -> Unit,
    ) {
        val request = Net.HttpRequest(Net.HttpMethods.POST).apply {
            url = "${ApiConfig.baseUrl.trimEnd(*charArrayOf())}/presence/heartbeat"
            // libGDX reads timeOut in milliseconds, so this is a ten-second limit.
            timeOut = 10_000
            setHeader("Content-Type", "application/json")
            setHeader("Accept", "application/json")
            setHeader("Authorization", "Bearer $token")
            setContent(PresenceJson.heartbeatRequestBody(activity, minOtherHumans, rounds, chicken))
        }

        Gdx.net.sendHttpRequest(
            request,
            object : Net.HttpResponseListener {
                override fun handleHttpResponse(httpResponse: Net.HttpResponse) {
                    val status = httpResponse.status.statusCode
                    val body = httpResponse.resultAsString
                    val result = when (status) {
                        // A 200 with a null body makes !! throw inside runCatching, so it becomes
                        // a failed Result rather than a crash; malformed JSON fails the same way
                        // if parseSnapshot throws.
                        200 -> runCatching { PresenceJson.parseSnapshot(body!!) }
                        // A 401 is flagged unauthorized so callers can tell a rejected token from
                        // other errors; the server's message is used when parseErrorMessage finds
                        // one, otherwise the fallback text.
                        401 -> Result.failure(
                            PresenceException(
                                AuthJson.parseErrorMessage(body, "Unauthorized"),
                                unauthorized = true,
                            ),
                        )
                        else -> Result.failure(
                            PresenceException(AuthJson.parseErrorMessage(body, "Presence failed ($status)")),
                        )
                    }
                    // The result goes through postToAppThread, so onDone runs on the app thread
                    // rather than on the network callback's thread.
                    postCallback { onDone(result) }
                }

                // A transport error becomes a PresenceException that keeps the throwable as its
                // cause, with a generic message when the throwable has none.
                override fun failed(t: Throwable) {
                    postCallback {
                        onDone(
                            Result.failure(
                                PresenceException(
                                    t.message ?: "Could not reach the server",
                                    cause = t,
                                ),
                            ),
                        )
                    }
                }

                override fun cancelled() {
                    postCallback { onDone(Result.failure(PresenceException("Presence request cancelled"))) }
                }
            },
        )
    }

    /**
     * Tells the server the player is leaving; no request body is sent, and either 200 or 204
     * counts as success because the response body is ignored.
     */
    override fun leave(token: String, onDone: (Result<Unit>) -> Unit) {
        val request = Net.HttpRequest(Net.HttpMethods.POST).apply {
            url = "${ApiConfig.baseUrl.trimEnd(*charArrayOf())}/presence/leave"
            timeOut = 10_000
            setHeader("Accept", "application/json")
            setHeader("Authorization", "Bearer $token")
        }

        Gdx.net.sendHttpRequest(
            request,
            object : Net.HttpResponseListener {
                override fun handleHttpResponse(httpResponse: Net.HttpResponse) {
                    val status = httpResponse.status.statusCode
                    val body = httpResponse.resultAsString
                    val result = when (status) {
                        200, 204 -> Result.success(Unit)
                        401 -> Result.failure(
                            PresenceException(
                                AuthJson.parseErrorMessage(body, "Unauthorized"),
                                unauthorized = true,
                            ),
                        )
                        else -> Result.failure(
                            PresenceException(
                                AuthJson.parseErrorMessage(body, "Presence leave failed ($status)"),
                            ),
                        )
                    }
                    postCallback { onDone(result) }
                }

                override fun failed(t: Throwable) {
                    postCallback {
                        onDone(
                            Result.failure(
                                PresenceException(
                                    t.message ?: "Could not reach the server",
                                    cause = t,
                                ),
                            ),
                        )
                    }
                }

                override fun cancelled() {
                    postCallback { onDone(Result.failure(PresenceException("Presence leave cancelled"))) }
                }
            },
        )
    }

    /**
     * Both requests deliver their results only through this method, so the threading of onDone can
     * be changed in one place.
     */
    private fun postCallback(action: () -> Unit) {
        postToAppThread(action)
    }
}
