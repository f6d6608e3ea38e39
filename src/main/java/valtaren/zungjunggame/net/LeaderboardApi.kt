/*
 * Sends a GET for one leaderboard page through the libGDX network layer and turns the reply into a
 * Result. Status 200 is parsed into a page, 401 becomes a failure flagged unauthorized, and other
 * statuses, transport errors and cancellation become plain failures. Each outcome reaches onDone
 * through postRunnable, so the callback runs on the render thread, not the network thread.
 */
package valtaren.zungjunggame.net

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Net

object LeaderboardApi : LeaderboardSender {

  override fun list(
    token: String?,
    generation: Long?,
    limit: Int,
    offset: Int,
    onDone: (Result<LeaderboardPage>) -> Unit,
  ) {
    // For limit 50, offset 100, generation 7 this builds
    // /leaderboard?limit=50&offset=100&generation=7; a null generation drops that parameter.
    val query =
        buildString {
          append("/leaderboard?")
          append("limit=").append(limit)
          append("&offset=").append(offset)
          generation?.let { append("&generation=").append(it) }
        }
    val req =
        Net.HttpRequest("GET").apply {
          // Trailing slashes on the base URL are trimmed so the path does not get a double slash.
          setUrl(ApiConfig.baseUrl.trimEnd('/') + query)
          setTimeOut(10_000)
          setHeader("Accept", "application/json")
          if (token != null) setHeader("Authorization", "Bearer $token")
        }
    Gdx.net.sendHttpRequest(req, object : Net.HttpResponseListener {
      override fun handleHttpResponse(httpResponse: Net.HttpResponse) {
        val status = httpResponse.status.statusCode
        val body = httpResponse.resultAsString
        val result =
            when (status) {
              // A 200 whose body fails to parse still becomes a failed Result rather than an
              // exception.
              200 ->
                try {
                  Result.success(LeaderboardJson.parsePage(body))
                } catch (t: Throwable) {
                  Result.failure(t)
                }

              401 ->
                Result.failure(
                    LeaderboardException(
                        AuthJson.parseErrorMessage(body, "Unauthorized"),
                        unauthorized = true,
                    ),
                )

              else ->
                Result.failure(
                    LeaderboardException(
                        AuthJson.parseErrorMessage(body, "Leaderboard failed ($status)"),
                    ),
                )
            }
        Gdx.app.postRunnable { onDone(result) }
      }

      override fun failed(t: Throwable) {
        Gdx.app.postRunnable {
          onDone(Result.failure(LeaderboardException(t.message ?: "Could not reach the server", t)))
        }
      }

      override fun cancelled() {
        Gdx.app.postRunnable {
          onDone(Result.failure(LeaderboardException("Leaderboard request cancelled")))
        }
      }
    })
  }
}
