package valtaren.zungjunggame.net

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Net
import kotlin.Result

/**
 * libGDX-backed [NotificationPrefsReader] + [NotificationPrefsWriter] against the
 * `/notification-prefs` endpoints, authenticated with a player's auth token. The
 * network call is asynchronous and its callback is posted to the main (rendering)
 * thread so it can mutate game state safely.
 *
 * This object is the thin HTTP/JSON seam behind [NotificationPrefsClient].
 */
object NotificationPrefsApi : NotificationPrefsReader, NotificationPrefsWriter {

    /**
     * `GET /notification-prefs` with the bearer token; enqueue [onDone] with the
     * parsed settings (or an unauthorized/network error).
     */
    override fun get(token: String, onDone: (Result<NotificationPrefs>) -> Unit) {
        val request = Net.HttpRequest(Net.HttpMethods.GET)
        request.url = "${ApiConfig.baseUrl.trimEnd(*charArrayOf())}/notification-prefs"
        request.timeOut = 15000
        request.setHeader("Accept", "application/json")
        request.setHeader("Authorization", "Bearer $token")
        send(request, "Notification settings", onDone)
    }

    /**
     * `PUT /notification-prefs` with the same bearer auth and the encoded [prefs]
     * body; enqueue [onDone] with the settings the server sends back.
     */
    override fun put(token: String, prefs: NotificationPrefs, onDone: (Result<NotificationPrefs>) -> Unit) {
        val request = Net.HttpRequest(Net.HttpMethods.PUT)
        request.url = "${ApiConfig.baseUrl.trimEnd(*charArrayOf())}/notification-prefs"
        request.timeOut = 15000
        request.setHeader("Content-Type", "application/json")
        request.setHeader("Accept", "application/json")
        request.setHeader("Authorization", "Bearer $token")
        request.setContent(NotificationPrefsJson.encode(prefs))
        send(request, "Notification settings", onDone)
    }

    /** Common send + status handling for both GET and PUT. */
    private fun send(request: Net.HttpRequest, label: String, onDone: (Result<NotificationPrefs>) -> Unit) {
        Gdx.net.sendHttpRequest(request, object : Net.HttpResponseListener {
            override fun handleHttpResponse(httpResponse: Net.HttpResponse) {
                val status = httpResponse.status.statusCode
                val body = httpResponse.resultAsString
                val result: Result<NotificationPrefs> = when (status) {
                    200 -> runCatching { NotificationPrefsJson.parse(body) }
                    401 -> Result.failure(
                        NotificationPrefsException(AuthJson.parseErrorMessage(body, "Unauthorized"), unauthorized = true),
                    )
                    else -> Result.failure(
                        NotificationPrefsException(AuthJson.parseErrorMessage(body, "$label failed ($status)")),
                    )
                }
                Gdx.app.postRunnable { onDone(result) }
            }

            override fun failed(t: Throwable) {
                Gdx.app.postRunnable {
                    onDone(Result.failure(NotificationPrefsException(t.message ?: "Could not reach the server", cause = t)))
                }
            }

            override fun cancelled() {
                Gdx.app.postRunnable {
                    onDone(Result.failure(NotificationPrefsException("$label request cancelled")))
                }
            }
        })
    }
}
