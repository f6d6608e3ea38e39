package valtaren.zungjunggame.net

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Net
import com.badlogic.gdx.utils.JsonReader
import valtaren.zungjunggame.platform.DesktopCrashHook
import valtaren.zungjunggame.platform.postToAppThread

/**
 * Requests a seat ticket for a table room.
 *
 * Completion is delivered on the app thread.
 */
object TableTicketApi {

    /**
     * POST `/tables/{tableId}/ticket`, passing the viewer's access token. On 200/201,
     * [onDone] receives a success wrapping the ticket; on any other status it receives
     * a [TableTicketException] carrying the status code, and on a transport failure or
     * cancellation the underlying error.
     */
    fun requestTicket(
        tableId: String,
        token: String,
        onDone: (Result<TableTicket>) -> Unit,
    ) {
        val request = Net.HttpRequest(Net.HttpMethods.POST).apply {
            // A trailing slash on the base URL is dropped so the path never holds a double slash.
            setUrl("${ApiConfig.baseUrl.trimEnd('/')}/tables/$tableId/ticket")
            setTimeOut(10_000)
            setHeader("Authorization", "Bearer $token")
            setHeader("Accept", "application/json")
        }

        Gdx.net.sendHttpRequest(request, object : Net.HttpResponseListener {
            override fun handleHttpResponse(httpResponse: Net.HttpResponse) {
                val status = httpResponse.status.statusCode
                val body = httpResponse.resultAsString
                // Only 200 and 201 count as success; any other status, including other 2xx codes,
                // becomes a TableTicketException carrying the raw body.
                val result = if (status in 200..201) {
                    try {
                        // A null parse result means the body was empty, which is turned into a
                        // failure rather than a missing ticket.
                        val on = JsonReader().parse(body)
                            ?: throw IllegalArgumentException("empty ticket response")
                        Result.success(
                            TableTicket(
                                ticket = on.getString("ticket"),
                                tableId = on.getString("table_id"),
                                seat = on.getInt("seat"),
                            )
                        )
                    } catch (t: Throwable) {
                        // Catches any parse error or missing field, so a malformed 2xx body still
                        // reaches onDone as a failure instead of escaping on the network thread.
                        Result.failure(t)
                    }
                } else {
                    Result.failure(
                        TableTicketException(status, "Failed to acquire table ticket ($status): $body")
                    )
                }
                // The result is built on the network thread and only the callback is posted.
                post { onDone(result) }
            }

            override fun failed(t: Throwable) = post { onDone(Result.failure(t)) }
            override fun cancelled() = post {
                onDone(Result.failure(Exception("Table ticket request cancelled")))
            }
        })
    }

    /**
     * Every completion, including a throw from onDone, runs on the app thread inside the crash
     * hook tagged "TableTicketApi", so callers never see the network thread.
     */
    private inline fun post(crossinline action: () -> Unit) = postToAppThread {
        DesktopCrashHook.run("TableTicketApi") { action() }
    }
}
