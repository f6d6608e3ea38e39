package valtaren.zungjunggame.net

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Net

/**
 * Thin auth client for the game server. Async: every public method reports its
 * result through a callback posted to the GL thread. Failures surface as a
 * [Result] carrying an [AuthException]; callers decide whether to retry or surface.
 */
object AuthApi {

    /**
     * Exchanges a refresh token for fresh tokens. On a 401 the result carries an
     * [AuthException] with `unauthorized = true` (the session is dead, sign in
     * again); other failures leave the flag unset.
     */
    fun refresh(refreshToken: String, onDone: (Result<AuthLogin>) -> Unit) {
        val request = Net.HttpRequest(Net.HttpMethods.POST).apply {
            url = ApiConfig.baseUrl.trimEnd(*charArrayOf()) + "/auth/refresh"
            timeOut = 10000
            setHeader("Content-Type", "application/json")
            setHeader("Accept", "application/json")
            setContent(AuthJson.refreshRequestBody(refreshToken))
        }
        Gdx.net.sendHttpRequest(request, object : Net.HttpResponseListener {
            override fun handleHttpResponse(httpResponse: Net.HttpResponse) {
                val status = httpResponse.status.statusCode
                val body = httpResponse.resultAsString
                val result = when (status) {
                    200, 201 -> runCatching { AuthJson.parseLogin(body) }
                    401 -> Result.failure(AuthException(
                        AuthJson.parseErrorMessage(body, "Invalid or expired refresh token"),
                        unauthorized = true))
                    else -> Result.failure(AuthException(
                        AuthJson.parseErrorMessage(body, "Refresh failed ($status)")))
                }
                Gdx.app.postRunnable { onDone(result) }
            }

            override fun failed(t: Throwable) {
                Gdx.app.postRunnable {
                    onDone(Result.failure(AuthException(t.message ?: "Could not reach the server", t)))
                }
            }

            override fun cancelled() {
                Gdx.app.postRunnable { onDone(Result.failure(AuthException("Refresh cancelled"))) }
            }
        })
    }

    // ── Google sign-in ─────────────────────────────────────────────────────
    //
    // Errors come back as [AuthException] with the same flags `refresh` uses:
    // `unauthorized` on a 401, `rateLimited` on a 429.

    /**
     * POSTs the client id and verifier hash to get a sign-in challenge.
     * 404 → sign-in disabled on this server.
     */
    fun googleChallenge(clientId: String, verifierHash: String, onDone: (Result<GoogleChallenge>) -> Unit) {
        val request = jsonPost(
            "/auth/google/challenge",
            AuthJson.googleChallengeRequestBody(clientId, verifierHash))
        send(request, "Challenge", onDone) { status, body ->
            when (status) {
                200, 201 -> runCatching { AuthJson.parseGoogleChallenge(body) }
                404 -> Result.failure(AuthException("Google sign-in is disabled on this server"))
                429 -> Result.failure(AuthException(
                    AuthJson.parseErrorMessage(body, "Too many pending sign-in attempts"),
                    rateLimited = true))
                else -> Result.failure(AuthException(
                    AuthJson.parseErrorMessage(body, "Challenge failed ($status)")))
            }
        }
    }

    /**
     * POSTs the verifier and the Google id token to the exchange endpoint.
     * Success carries our own tokens, the same shape as [AuthApi.refresh].
     */
    fun googleExchange(verifier: String, idToken: String, onDone: (Result<AuthLogin>) -> Unit) {
        val request = jsonPost(
            "/auth/google/exchange",
            AuthJson.googleExchangeRequestBody(verifier, idToken))
        send(request, "Exchange", onDone) { status, body ->
            when (status) {
                200, 201 -> runCatching { AuthJson.parseLogin(body) }
                401 -> Result.failure(AuthException(
                    AuthJson.parseErrorMessage(body, "Google sign-in could not be verified"),
                    unauthorized = true))
                404 -> Result.failure(AuthException("Google sign-in is disabled on this server"))
                429 -> Result.failure(AuthException(
                    AuthJson.parseErrorMessage(body, "Too many sign-in attempts; try again shortly"),
                    rateLimited = true))
                else -> Result.failure(AuthException(
                    AuthJson.parseErrorMessage(body, "Exchange failed ($status)")))
            }
        }
    }

    /**
     * POSTs the authenticated user's new alias. On 200 returns the updated user as
     * reported by the server. Server error messages (e.g. a 429 cooldown) come back
     * in [AuthException.message], so a screen can show them verbatim. A 401 sets
     * `unauthorized` (session dead, sign in again).
     */
    fun updateAlias(token: String, displayName: String, onDone: (Result<AuthUser>) -> Unit) {
        val request = Net.HttpRequest(Net.HttpMethods.POST).apply {
            url = ApiConfig.baseUrl.trimEnd(*charArrayOf()) + "/me"
            timeOut = 10000
            setHeader("Content-Type", "application/json")
            setHeader("Accept", "application/json")
            setHeader("Authorization", "Bearer $token")
            setContent(AuthJson.patchMeRequestBody(displayName))
        }
        send(request, "Alias update", onDone) { status, body ->
            when (status) {
                200 -> runCatching { AuthJson.parseMe(body) }
                401 -> Result.failure(AuthException(
                    AuthJson.parseErrorMessage(body, "Unauthorized"), unauthorized = true))
                429 -> Result.failure(AuthException(
                    AuthJson.parseErrorMessage(body, "Alias change rate-limited"),
                    rateLimited = true))
                else -> Result.failure(AuthException(
                    AuthJson.parseErrorMessage(body, "Alias update failed ($status)")))
            }
        }
    }

    /**
     * POSTs the account's chosen starting level. On 200 returns the updated user.
     * 409 means a match has already been played, so the value is locked; other
     * failures surface the server message verbatim.
     */
    fun setStartingLevel(token: String, level: String, onDone: (Result<AuthUser>) -> Unit) {
        val request = Net.HttpRequest(Net.HttpMethods.POST).apply {
            url = ApiConfig.baseUrl.trimEnd(*charArrayOf()) + "/me/starting-level"
            timeOut = 10000
            setHeader("Content-Type", "application/json")
            setHeader("Accept", "application/json")
            setHeader("Authorization", "Bearer $token")
            setContent(AuthJson.startingLevelRequestBody(level))
        }
        send(request, "Starting level", onDone) { status, body ->
            when (status) {
                200 -> runCatching { AuthJson.parseMe(body) }
                401 -> Result.failure(AuthException(
                    AuthJson.parseErrorMessage(body, "Unauthorized"), unauthorized = true))
                409 -> Result.failure(AuthException(
                    AuthJson.parseErrorMessage(body, "Starting level cannot be changed after playing a match")))
                else -> Result.failure(AuthException(
                    AuthJson.parseErrorMessage(body, "Starting level failed ($status)")))
            }
        }
    }

    /** Logs the token out server-side. */
    fun logout(token: String, onDone: (Result<Unit>) -> Unit) {
        postEmpty("/auth/logout", token, "Logout", onDone)
    }

    /** A POST with a JSON body, shared headers + timeout. */
    private fun jsonPost(path: String, body: String) =
        Net.HttpRequest(Net.HttpMethods.POST).apply {
            url = ApiConfig.baseUrl.trimEnd(*charArrayOf()) + path
            timeOut = 10000
            setHeader("Content-Type", "application/json")
            setHeader("Accept", "application/json")
            setContent(body)
        }

    /**
     * Common send + failure handling: network failure / cancellation map to an
     * [AuthException]; a response is handed to [parse], which maps the status to a
     * success or a flagged failure. The result is delivered on the GL thread.
     */
    private fun <T> send(
        request: Net.HttpRequest,
        label: String,
        onDone: (Result<T>) -> Unit,
        parse: (status: Int, body: String) -> Result<T>,
    ) {
        Gdx.net.sendHttpRequest(request, object : Net.HttpResponseListener {
            override fun handleHttpResponse(httpResponse: Net.HttpResponse) {
                val status = httpResponse.status.statusCode
                val body = httpResponse.resultAsString
                val result = runCatching { parse(status, body) }
                    .getOrElse { Result.failure(AuthException(it.message ?: "$label failed", it)) }
                Gdx.app.postRunnable { onDone(result) }
            }

            override fun failed(t: Throwable) {
                Gdx.app.postRunnable {
                    onDone(Result.failure(AuthException(t.message ?: "Could not reach the server", t)))
                }
            }

            override fun cancelled() {
                Gdx.app.postRunnable { onDone(Result.failure(AuthException("$label cancelled"))) }
            }
        })
    }

    private fun postEmpty(
        path: String,
        token: String,
        label: String,
        onDone: (Result<Unit>) -> Unit,
    ) {
        val request = Net.HttpRequest(Net.HttpMethods.POST).apply {
            url = ApiConfig.baseUrl.trimEnd(*charArrayOf()) + path
            timeOut = 10000
            setHeader("Accept", "application/json")
            setHeader("Authorization", "Bearer $token")
        }
        Gdx.net.sendHttpRequest(request, object : Net.HttpResponseListener {
            override fun handleHttpResponse(httpResponse: Net.HttpResponse) {
                val status = httpResponse.status.statusCode
                val body = httpResponse.resultAsString
                val result = when (status) {
                    200, 204 -> Result.success(Unit)
                    401 -> Result.failure(AuthException(
                        AuthJson.parseErrorMessage(body, "Unauthorized"), unauthorized = true))
                    else -> Result.failure(AuthException(
                        AuthJson.parseErrorMessage(body, "$label failed ($status)")))
                }
                Gdx.app.postRunnable { onDone(result) }
            }

            override fun failed(t: Throwable) {
                Gdx.app.postRunnable {
                    onDone(Result.failure(AuthException(t.message ?: "Could not reach the server", t)))
                }
            }

            override fun cancelled() {
                Gdx.app.postRunnable { onDone(Result.failure(AuthException("$label cancelled"))) }
            }
        })
    }
}
