/*
 * Keeps a per-target cache of rating-history tiles fetched through a RatingHistorySender, together
 * with the publication metadata each page carries. Callers open a target and then call
 * requestCoverage as the visible span changes; pump plans missing tiles around that span, dispatch
 * sends them, and onResult routes each reply through applyPage and storeTiles or through fail,
 * then pumps again. A generation counter and membership in inFlight together decide whether a late
 * reply still counts. tick, coverage and retry time out stalled requests even when no reply
 * arrives, and coverageVersion rises on every cache or metadata change so readers can detect
 * updates.
 */
package valtaren.zungjunggame.net

import com.badlogic.gdx.utils.Disposable
import valtaren.zungjunggame.ui.stack.RatingHistoryTarget

/**
 * Loads rating history for one target. An all-time request supplies metadata and its own tiles;
 * tiles for the visible span are requested at the level asked for. At most two requests are in
 * flight, spaced by [DISPATCH_INTERVAL_MS] unless dispatched immediately.
 *
 * Tiles are cached within a byte budget and evicted least recently used. Failed tiles back off
 * before they are requested again; session credentials are sent per request.
 */
class RatingHistoryClient(
    private val api: RatingHistorySender = RatingHistoryApi,
    private val token: () -> String? = { null },
    private val nowMs: () -> Long = { System.nanoTime() / 1_000_000 },
    private val byteBudget: Int = DEFAULT_BYTE_BUDGET,
) : Disposable {

    /** Metadata from the most recently accepted page. */
    var publication: RatingHistoryPublication? = null
        private set

    /** Cached tiles, identified by level and index. */
    private val entries = HashMap<TileKey, RatingTileCoverage>()

    // Stamp from useStamp recorded when a tile is stored; a larger stamp means stored more
    // recently, and evictIfNeeded removes the smallest first.
    private val lastUsed = HashMap<TileKey, Long>()
    // Keys written by the last all-time page that replaced the metadata; the next such page
    // removes any of these it no longer contains.
    private var allTimeKeys: Set<TileKey> = emptySet()
    // Sum of bytes over entries, kept in step by put, remove and clearCoverage.
    private var usedBytes = 0
    private var useStamp = 0L
    // Incremented by every put, remove, clearCoverage and accepted metadata change.
    var coverageVersion = 0L
        private set

    /** Switching to another target discards all cached history. */
    var target: RatingHistoryTarget? = null
        private set
    var error: RatingHistoryFailure? = null
        private set

    // Immediate flag reused by the pump that follows each reply; requestCoverage copies its own
    // immediate argument here, so follow-ups of an immediate request also fill every free slot.
    private var settled = false
    // Level and tile range the planner works toward; null after open or clear until
    // requestCoverage runs.
    private var desired: Desired? = null
    private val inFlight = ArrayList<InFlight>()
    // Per-tile attempt count and earliest time the tile may be requested again.
    private val retries = HashMap<TileKey, Retry>()
    var loading = false
        private set

    /**
     * Cancel sequence: a response that arrives for a retired request must not write into the
     * cache of its successor.
     */
    private var generation = 0

    // Half of Long.MIN_VALUE keeps now - lastDispatchMs large and positive for ordinary clock
    // readings instead of overflowing, so the first throttled pump is not held back.
    private var lastDispatchMs = Long.MIN_VALUE / 2

    // Receives the credential that was sent with the rejected request, which is null for targets
    // other than Self.
    var onUnauthorized: ((String?) -> Unit)? = null

    /** Milliseconds until the nearest in-flight request expires, or null when nothing is in flight. */
    val nextDeadlineInMs: Long?
        get() {
            if (inFlight.isEmpty()) return null
            val now = nowMs()
            // Example: dispatched at 1000 and read at 6000 gives 1000 + 15000 - 6000 = 10000 ms;
            // an overdue request clamps to 0.
            return inFlight.minOf { (it.dispatchedAtMs + REQUEST_DEADLINE_MS - now).coerceAtLeast(0L) }
        }

    /**
     * Open a target's history. Cached tiles are kept when the target is unchanged; the
     * all-time request is sent either way.
     */
    fun open(target: RatingHistoryTarget) {
        // Raised before abandon so replies already queued for the cancelled requests fail the
        // generation check in onResult.
        generation++
        abandon()

        if (this.target != target) {
            this.target = target
            clearCoverage()
            publication = null
        }
        retries.clear()
        desired = null
        error = null
        settled = true
        // abandon has just emptied inFlight, so the capacity check in loadAllTime passes and the
        // request is sent.
        loadAllTime(nowMs())
    }

    /**
     * Request the visible span at [level], capped at [MAX_VISIBLE_TILES] tiles. Unless
     * [immediate], requests are spaced by [DISPATCH_INTERVAL_MS] and sent one at a time.
     */
    fun requestCoverage(level: Int, fromMs: Long, toMs: Long, immediate: Boolean = false) {
        target ?: return
        // Throws IllegalArgumentException before desired is touched, leaving the previous plan in
        // place.
        require(level in 0 until 55) {
            "level $level cannot be addressed as 128-bucket tiles"
        }
        // An empty or reversed span leaves desired and settled unchanged.
        if (toMs <= fromMs) return
        val visible = visibleRun(level, fromMs, toMs)
        desired = Desired(level, visible)
        settled = immediate
        pump(nowMs(), immediate)
    }

    /** A snapshot of the cached tiles at [level], sorted by index. */
    fun coverage(level: Int): RatingCoverage {
        // Timed-out requests are retired first so the snapshot's loading flag does not count them.
        retireStalled(nowMs())
        return RatingCoverage(
            level,
            RatingHistoryTiles.bucketMs(level),
            entries.values.filter { it.level == level }.sortedBy { it.index },
            inFlight.any { it.level == level }
        )
    }

    /** Whether every tile covering the span is cached. */
    fun holds(level: Int, fromMs: Long, toMs: Long): Boolean {
        if (target == null || toMs <= fromMs) return false
        val run = RatingHistoryTiles.tilesCovering(level, fromMs, toMs)
        // visibleRun fetches only the first MAX_VISIBLE_TILES tiles of a wider span, so a wider
        // span is never reported as fully held.
        if (run.last - run.first + 1 > MAX_VISIBLE_TILES) return false
        var index = run.first
        while (index <= run.last) {
            if (!entries.containsKey(TileKey(level, index))) return false
            index++
        }
        return true
    }

    /** Time out requests that have passed their deadline. */
    fun tick() = retireStalled(nowMs())

    /** Forget all failed history states and request the active target immediately. */
    fun retry() {
        target ?: return
        error = null
        retries.clear()
        val now = nowMs()
        retireStalled(now)
        // The all-time request is resent only when no metadata has arrived and none is already in
        // flight; an in-flight all-time request is the one with a null level.
        if (publication == null && inFlight.all { it.level != null }) loadAllTime(now)
        pump(now, immediate = true)
    }

    /** Drop the target and all cached history. */
    fun clear() {
        generation++
        abandon()
        target = null
        publication = null
        desired = null
        settled = false
        error = null
        retries.clear()
        clearCoverage()
    }

    override fun dispose() = clear()

    // ---- request pipe ----

    private fun loadAllTime(now: Long): Boolean {
        val activeTarget = target ?: return false
        if (inFlight.size >= MAX_IN_FLIGHT) return false
        dispatch(RatingHistoryQuery.AllTime(activeTarget), level = null, tiles = emptyList(), now = now)
        return true
    }

    private fun dispatch(query: RatingHistoryQuery, level: Int?, tiles: List<Long>, now: Long) {
        // Only Self targets carry a credential, and token is read anew for every dispatch.
        val credential = query.target.takeIf { it is RatingHistoryTarget.Self }?.let { token() }
        val request = InFlight(generation, level, tiles, now, credential)
        inFlight += request
        lastDispatchMs = now
        loading = true
        request.handle = api.fetch(query, credential) { result ->
            onResult(request, result, nowMs())
        }
    }

    private fun onResult(request: InFlight, result: Result<RatingHistoryPage>, now: Long) {
        // A reply from an older generation, or one whose request was already retired or abandoned,
        // is ignored; inFlight.remove returning false covers the timed-out case.
        if (request.generation != generation || !inFlight.remove(request)) return
        val page = result.getOrNull()
        if (page != null) {
            // error is cleared only when the page is accepted, so a rejected stale page leaves an
            // earlier failure visible.
            if (applyPage(page, allTime = request.level == null)) error = null
        } else {
            val cause = result.exceptionOrNull()
            val failure = cause as? RatingHistoryFailure ?: transportFailure(cause)
            fail(request, failure, now)
        }
        loading = inFlight.isNotEmpty()
        // Every completed reply frees a slot, so the planner runs again at once, throttled unless
        // settled.
        pump(now, settled)
    }

    private fun applyPage(page: RatingHistoryPage, allTime: Boolean): Boolean {
        val previous = publication
        val previousEpoch = previous?.epoch
        val responseEpoch = page.epoch
        // Epoch rules: with a stored epoch of 5, a page with no epoch or epoch 4 is rejected,
        // epoch 5 is merged, and epoch 6 wipes the cache and retry memory first.
        if (responseEpoch == null && previousEpoch != null) return false
        if (responseEpoch != null && previousEpoch != null && responseEpoch < previousEpoch) return false
        val epochChanged = responseEpoch != null && (previousEpoch == null || responseEpoch > previousEpoch)
        if (epochChanged) {
            clearCoverage()
            retries.clear()
        }
        // A missing sequence compares as -1, so within one epoch a page without one never replaces
        // metadata that has one, while an equal sequence does replace it.
        val responseSequence = page.publishedSequence ?: -1L
        val currentSequence = previous?.publishedSequence ?: -1L
        val fresherMetadata = previous == null || when {
            responseEpoch == null -> previousEpoch == null
            previousEpoch == null -> true
            responseEpoch != previousEpoch -> responseEpoch > previousEpoch
            else -> responseSequence >= currentSequence
        }
        if (fresherMetadata) {
            publication = page.toPublication(allTime, previous)
            bumpCoverage()
        }

        // A page lacking a resolution or an epoch still counts as accepted but stores no tiles.
        val resolution = page.resolution ?: return true
        val epoch = responseEpoch ?: return true
        storeTiles(
            page = page,
            level = resolution.level,
            epoch = epoch,
            sequence = page.publishedSequence ?: 0L,
            replaceAllTime = allTime && fresherMetadata
        )
        evictIfNeeded()
        return true
    }

    private fun storeTiles(
        page: RatingHistoryPage,
        level: Int,
        epoch: Long,
        sequence: Long,
        replaceAllTime: Boolean
    ) {
        val stored = ArrayList<TileKey>(page.tiles.size)
        var carry = page.carryRating
        // One forward pointer walks the candles, which groups correctly only when tiles and
        // candles are both in ascending start order; a candle belongs to the slot whose half-open
        // range [startMs, endMs) holds its start.
        var candleIndex = 0
        for (slot in page.tiles) {
            while (candleIndex < page.candles.size && page.candles[candleIndex].startMs < slot.startMs) candleIndex++
            val candles = ArrayList<RatingCandle>()
            while (candleIndex < page.candles.size && page.candles[candleIndex].startMs < slot.endMs) {
                candles += page.candles[candleIndex]
                candleIndex++
            }
            val key = TileKey(level, slot.index)
            // The key is recorded even when the existing tile is kept, so it still counts as part
            // of this all-time set.
            stored += key
            val existing = entries[key]
            // The cached tile is kept when its epoch is higher, or when the epoch is equal and its
            // sequence is at least the page's; with cached (5, 10), a page at (5, 10) is skipped
            // and (5, 11) replaces it.
            if (existing == null || !existing.olderOrEqual(epoch, sequence)) {
                put(
                    RatingTileCoverage(
                        level = level,
                        index = slot.index,
                        startMs = slot.startMs,
                        endMs = slot.endMs,
                        status = slot.status,
                        candles = candles,
                        carryRating = carry,
                        epoch = epoch,
                        publishedSequence = sequence
                    )
                )
            }
            // Each tile's carry is the close of the last candle in an earlier slot of this page;
            // for example, slots with candles closing at 1500, then none, then some give the third
            // slot a carry of 1500, and page.carryRating applies until a slot has candles.
            if (candles.isNotEmpty()) carry = candles.last().close
        }
        if (replaceAllTime) {
            // Only tiles from the previous all-time set are pruned; tiles fetched for the visible
            // span stay unless they share a key with that set.
            allTimeKeys.forEach { if (it !in stored) remove(it) }
            allTimeKeys = stored.toSet()
        }
    }

    private fun RatingTileCoverage.olderOrEqual(epoch: Long, sequence: Long): Boolean =
        if (this.epoch != epoch) this.epoch > epoch else publishedSequence >= sequence

    private fun RatingHistoryPage.toPublication(allTime: Boolean, previous: RatingHistoryPublication?) =
        RatingHistoryPublication(
            state = state, displayName = displayName, epoch = epoch,
            publishedSequence = publishedSequence, eventCount = eventCount,
            initialRating = initialRating, lastRating = lastRating,
            firstEventAt = firstEventAt, lastEventAt = lastEventAt,
            allTimeLevel = if (allTime) resolution?.level else previous?.allTimeLevel
        )

    private fun fail(request: InFlight, failure: RatingHistoryFailure, now: Long) {
        error = failure
        // An all-time request has no level, so its failure sets error without any retry memory.
        request.level?.let { level ->
            for (index in request.tiles) {
                val key = TileKey(level, index)
                val attempts = (retries[key]?.attempts ?: 0) + 1
                // Non-retryable failures block the tile until retry(), open() or an epoch change
                // clears the retry memory.
                val until = if (failure.retryable) now + backoffMs(attempts) else Long.MAX_VALUE
                rememberRetry(key, Retry(attempts, until))
            }
        }
        if (failure is RatingHistoryFailure.Unauthorized) {
            onUnauthorized?.invoke(request.credential)
        }
    }

    private fun rememberRetry(key: TileKey, memory: Retry) {
        // The removed key is the first in HashMap iteration order, which need not be the oldest
        // entry.
        if (retries.size >= MAX_RETRY_ENTRIES && key !in retries) {
            retries.remove(retries.keys.first())
        }
        retries[key] = memory
    }

    // Attempts 1 to 5 give 2000, 4000, 8000, 16000 and then 32000 capped to 30000 ms; from
    // MAX_BACKOFF_DOUBLINGS on, the cap is returned without shifting.
    private fun backoffMs(attempts: Int): Long =
        if (attempts >= MAX_BACKOFF_DOUBLINGS) MAX_BACKOFF_MS
        else (BASE_BACKOFF_MS shl (attempts - 1)).coerceAtMost(MAX_BACKOFF_MS)

    private fun transportFailure(cause: Throwable?): RatingHistoryFailure =
        RatingHistoryFailure.Network(cause?.message ?: "Rating history request failed", cause)

    // ---- planning ----

    private fun pump(now: Long, immediate: Boolean) {
        retireStalled(now)
        val want = desired ?: return
        val free = MAX_IN_FLIGHT - inFlight.size
        if (free <= 0) return
        // A throttled call returns here until DISPATCH_INTERVAL_MS has passed since the last
        // dispatch of any kind.
        if (!immediate && now - lastDispatchMs < DISPATCH_INTERVAL_MS) return

        // Missing tiles come in order: earlier neighbour, visible span, later neighbour.
        // Contiguous indices are grouped into runs of at most four.
        val missing = missingTiles(want, now)
        if (missing.isEmpty()) return
        // A throttled pump sends one batch; an immediate pump sends up to the number of free
        // slots.
        var slots = if (immediate) free else 1
        for (run in batches(missing)) {
            if (slots == 0) return
            dispatch(
                RatingHistoryQuery.Tiles(target ?: return, want.level, run),
                want.level,
                run,
                now
            )
            slots--
        }
    }

    private fun missingTiles(want: Desired, now: Long): List<Long> {
        // Tiles already requested by in-flight tile queries; all-time requests add none.
        val occupied = inFlight.flatMap { request -> request.level?.let { level -> request.tiles.map { TileKey(level, it) } }.orEmpty() }.toHashSet()
        val out = ArrayList<Long>()
        val before = want.visible.first - 1
        // Neighbours are fetched only when the metadata is Ready and the tile's time range
        // overlaps the span of recorded events.
        if (prefetchable(want.level, before)) consider(want, before, occupied, now, out)
        for (index in want.visible) consider(want, index, occupied, now, out)
        val after = want.visible.last + 1
        if (prefetchable(want.level, after)) consider(want, after, occupied, now, out)
        return out
    }

    private fun consider(
        want: Desired,
        index: Long,
        occupied: Set<TileKey>,
        now: Long,
        out: MutableList<Long>
    ) {
        val key = TileKey(want.level, index)
        if (key in entries || key in occupied) return
        val memory = retries[key]
        // A tile in backoff is skipped until its untilMs; Long.MAX_VALUE keeps it out until the
        // retry memory is cleared.
        if (memory == null || now >= memory.untilMs) out += index
    }

    private fun prefetchable(level: Int, index: Long): Boolean {
        val publication = publication ?: return false
        if (publication.state != RatingHistoryStatus.Ready) return false
        val first = publication.firstEventAt ?: return false
        val last = publication.lastEventAt ?: return false
        val start = RatingHistoryTiles.tileStartMs(index, level)
        val end = RatingHistoryTiles.tileEndMs(index, level)
        // Half-open overlap test: the tile [start, end) must begin no later than the last event
        // and end after the first event.
        return start <= last && first < end
    }

    /** Group contiguous indices into runs of at most four tiles. */
    private fun batches(tiles: List<Long>): List<List<Long>> {
        val out = ArrayList<List<Long>>()
        var position = 0
        while (position < tiles.size) {
            val run = ArrayList<Long>(4)
            run += tiles[position++]
            // Example: [3, 4, 5, 6, 7, 9] becomes [3, 4, 5, 6], [7] and [9].
            while (position < tiles.size && run.size < 4 && tiles[position] == run.last() + 1) {
                run += tiles[position++]
            }
            out += run
        }
        return out
    }

    private fun visibleRun(level: Int, fromMs: Long, toMs: Long): LongRange {
        val exact = RatingHistoryTiles.tilesCovering(level, fromMs, toMs)
        // Example: a span covering tiles 10..20 (11 tiles) is trimmed to 10..17.
        return if (exact.last - exact.first + 1 <= MAX_VISIBLE_TILES) exact
        else exact.first..(exact.first + MAX_VISIBLE_TILES - 1)
    }

    // ---- housekeeping ----

    private fun retireStalled(now: Long) {
        if (inFlight.isEmpty()) return
        // A request dispatched at 1000 is stalled from 16000 on.
        val stalled = inFlight.filter { now - it.dispatchedAtMs >= REQUEST_DEADLINE_MS }
        if (stalled.isEmpty()) return
        // Stalled requests leave inFlight before their handles are cancelled, so a reply arriving
        // later fails the remove check in onResult.
        inFlight.removeAll(stalled.toSet())
        for (request in stalled) {
            request.handle.cancel()
            fail(request, RatingHistoryFailure.Timeout("Rating history request timed out"), now)
        }
        loading = inFlight.isNotEmpty()
    }

    private fun abandon() {
        val requests = inFlight.toList()
        // inFlight is emptied before cancel runs, so any callback fired during cancel finds
        // nothing to remove and is ignored.
        inFlight.clear()
        loading = false
        requests.forEach { it.handle.cancel() }
    }

    private fun put(entry: RatingTileCoverage) {
        val key = TileKey(entry.level, entry.index)
        // Replacing a tile subtracts the old entry's bytes before adding the new one's.
        entries.put(key, entry)?.let { usedBytes -= it.bytes }
        usedBytes += entry.bytes
        lastUsed[key] = ++useStamp
        bumpCoverage()
    }

    private fun remove(key: TileKey) {
        val removed = entries.remove(key) ?: return
        usedBytes -= removed.bytes
        lastUsed.remove(key)
        bumpCoverage()
    }

    private fun clearCoverage() {
        entries.clear()
        lastUsed.clear()
        allTimeKeys = emptySet()
        usedBytes = 0
        bumpCoverage()
    }

    /**
     * Evict least-recently-used tiles until the cache fits the budget, sparing the visible span
     * while other tiles remain.
     */
    private fun evictIfNeeded() {
        if (usedBytes <= byteBudget) return
        val want = desired
        // Tiles of the current visible span are spared while any other tile remains.
        val protected = want?.let { wanted -> wanted.visible.mapTo(HashSet()) { TileKey(wanted.level, it) } }.orEmpty()
        while (usedBytes > byteBudget && entries.isNotEmpty()) {
            // The victim is the oldest stamp outside the visible span, or the oldest overall when
            // only visible tiles remain; a missing stamp counts as 0.
            val victim = entries.keys
                .filter { it !in protected }
                .minByOrNull { lastUsed[it] ?: 0L }
                ?: entries.keys.minByOrNull { lastUsed[it] ?: 0L }
                ?: return
            remove(victim)
        }
    }

    private fun bumpCoverage() {
        coverageVersion++
    }

    private data class TileKey(val level: Int, val index: Long)
    private class Desired(val level: Int, val visible: LongRange)
    private class Retry(val attempts: Int, val untilMs: Long)

    private class InFlight(
        val generation: Int,
        val level: Int?,
        val tiles: List<Long>,
        val dispatchedAtMs: Long,
        val credential: String?
    ) {
        /**
         * Stays None until api.fetch returns its handle.
         */
        var handle: RatingHistoryHandle = RatingHistoryHandle.None
    }

    companion object {
        const val DEFAULT_BYTE_BUDGET = 4 * 1024 * 1024
        const val MAX_IN_FLIGHT = 2
        const val MAX_VISIBLE_TILES = 8
        private const val MAX_RETRY_ENTRIES = 128

        const val DISPATCH_INTERVAL_MS = 150L
        const val REQUEST_DEADLINE_MS = 15_000L
        private const val BASE_BACKOFF_MS = 2_000L
        private const val MAX_BACKOFF_MS = 30_000L
        private const val MAX_BACKOFF_DOUBLINGS = 8
    }
}
