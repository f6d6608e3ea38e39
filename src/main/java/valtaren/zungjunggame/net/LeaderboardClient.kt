/*
 * Keeps the leaderboard state a screen reads: the current reading, a loading flag and the last
 * error message. loadFirstPage starts over at offset 0, then loadWindow adds further PAGE_SIZE
 * windows for the same generation. Each request bumps gen, and its reply is ignored unless gen
 * still matches, so clear, dispose or a newer request discards replies still in flight.
 */
package valtaren.zungjunggame.net

import com.badlogic.gdx.utils.Disposable

class LeaderboardClient(private val api: LeaderboardSender = LeaderboardApi) : Disposable {
  var reading: LeaderboardReading? = null
    private set
  val rows: List<LeaderboardRow> get() = reading?.rows.orEmpty()
  val self: LeaderboardSelf? get() = reading?.self
  val total: Int get() = reading?.total ?: 0
  var loading: Boolean = false
    private set
  var error: String? = null
    private set

  /**
   * Offset of the last failed window; loadWindow won't retry it until a first-page load, clear or
   * a successful window resets it.
   */
  private var failedWindow: Int? = null
  private var gen: Int = 0
  var onUnauthorized: ((String?) -> Unit)? = null

  fun clear() {
    gen += 1
    reading = null
    loading = false
    error = null
    failedWindow = null
  }

  fun loadFirstPage(token: String?) {
    val myGen = ++gen
    loading = true
    error = null
    failedWindow = null
    api.list(token, generation = null, limit = PAGE_SIZE, offset = 0) { result ->
      // A newer request (or clear) has superseded this one; drop the response.
      if (myGen != gen) return@list
      loading = false
      result
          .onSuccess {
            reading = it.toReading()
            error = null
          }
          .onFailure { t ->
            error = t.message
            if (t is LeaderboardException && t.unauthorized) onUnauthorized?.invoke(token)
          }
    }
  }

  fun loadWindow(offset: Int, token: String?) {
    val cur = reading ?: return
    // Skips offsets already loaded, calls made while any request is pending, and the offset that
    // just failed.
    if (offset in cur.windows || loading || failedWindow == offset) return
    val myGen = ++gen
    loading = true
    error = null
    api.list(token, generation = cur.generation, limit = PAGE_SIZE, offset = offset) { result ->
      if (myGen != gen) return@list
      loading = false
      result
          .onSuccess {
            failedWindow = null
            // A replaced page or a different generation drops the cached windows and restarts the
            // reading from this page.
            reading =
                if (it.replaced || it.generation != cur.generation) it.toReading()
                else cur.withWindow(it.offset, it.rows)
            error = null
          }
          .onFailure { t ->
            failedWindow = offset
            error = t.message
            if (t is LeaderboardException && t.unauthorized) onUnauthorized?.invoke(token)
          }
    }
  }

  override fun dispose() = clear()

  companion object {
    const val PAGE_SIZE = 50
  }
}
