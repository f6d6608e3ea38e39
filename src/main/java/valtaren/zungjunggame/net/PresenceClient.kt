/*
 * Keeps one presence heartbeat in flight at a time. tick and requestNow decide whether a heartbeat
 * is due, sendHeartbeatNow records what it attempts and sends it, and the heartbeat callback
 * stores the snapshot, then sends a follow-up at once if the activity, the queue preferences or
 * the pending flag changed meanwhile. A generation counter, bumped by start, replaceToken,
 * cancelAndLeave, stopAndLeave and stop, makes callbacks from older requests drop their result. A
 * leave asked for while a heartbeat runs is parked in the leave fields and sent from that
 * heartbeat's callback. Find-game preferences are read from the slot at construction and written
 * back whenever they change.
 */
package valtaren.zungjunggame.net

import com.badlogic.gdx.utils.TimeUtils
import valtaren.zungjunggame.persist.FindGamePreferences
import valtaren.zungjunggame.state.StateSlot

/**
 * Sends presence heartbeats and keeps the latest server snapshot, along with
 * the player's find-game preferences.
 */
class PresenceClient(
    private val api: PresenceSender = PresenceApi,
    private val clock: () -> Long = { TimeUtils.millis() },
    val findPreferences: StateSlot<FindGamePreferences>,
) {
    // Read once here to seed the three preference fields; after that, values only flow back into
    // the slot through persistFindPreferences.
    private val initialPreferences = findPreferences.requireValue()

    // The last accepted snapshot, after seat suppression; dropLocalSeat can also rewrite it
    // locally.
    var snapshot: PresenceSnapshot? = null
        internal set
    var lastError: String? = null
        private set
    // Zero means no success since start; isStale treats zero specially.
    var lastSuccessAtMs: Long = 0L
        private set
    /** True while this client is looking for a game. */
    var waitingEnabled: Boolean = false
        private set
    /** Client-clock ms when this client started actively waiting, if active. */
    var searchStartedAtMs: Long? = null
        private set
    // Values are clamped to 0..3, so setting 5 stores 3, and the slot is written only when the
    // stored value actually changes.
    var minOtherHumans: Int = initialPreferences.minOtherHumans
        set(value) {
            val clamped = value.coerceIn(0, 3)
            if (field == clamped) return
            field = clamped
            persistFindPreferences()
        }
    var queueRounds: QueueRounds = initialPreferences.rounds
        private set
    var queueChicken: QueueChicken = initialPreferences.chicken
        private set

    /** Called when a heartbeat fails as unauthorized; the client has already stopped itself. */
    var onUnauthorized: ((String) -> Unit)? = null
    /** Called after each successful heartbeat snapshot. */
    var onSnapshot: ((PresenceSnapshot) -> Unit)? = null

    // Client-clock ms from the attempt to its successful callback, clamped to 0..99999.
    var lastRttMs: Int? = null
        private set

    private var activeToken: String? = null
    // Each heartbeat captures this value; its callback ignores the result if the value has moved
    // on.
    private var generation = 0
    // Starts true, so nothing is sent until start is called.
    private var stopped = true
    /** A heartbeat request is running. */
    private var inFlight = false
    /** Another heartbeat is owed once the running one returns. */
    private var pending = false
    private var startedAtMs: Long = 0L
    // The lastAttempted values describe the latest request whether or not it succeeded; tick
    // compares against them to decide if a send is due.
    private var lastAttemptAt: Long = 0L
    private var lastAttemptedActivity: PresenceActivity? = null
    private var lastAttemptedMinOtherHumans: Int? = null
    private var lastAttemptedRounds: QueueRounds? = null
    private var lastAttemptedChicken: QueueChicken? = null
    // The lastSent values change only on success; the callback compares against them to decide on
    // a follow-up.
    private var lastSentActivity: PresenceActivity? = null
    private var lastSentMinOtherHumans: Int? = null
    private var lastSentRounds: QueueRounds? = null
    private var lastSentChicken: QueueChicken? = null
    // The latest activity given by tick or requestNow; callbacks follow up with it instead of the
    // activity they sent.
    private var lastTickActivity: PresenceActivity? = null
    // A leave parked until the running heartbeat returns: its token, callback and whether to
    // refresh afterwards.
    private var leaveWhenIdle = false
    private var leaveToken: String? = null
    private var leaveOnDone: (() -> Unit)? = null
    private var leaveRefreshSnapshot = false
    /** After "leave table" locally, ignore stale in-flight snapshots still showing a seat. */
    private var suppressSeatedSnapshot = false

    val signedIn: Boolean get() = !stopped && activeToken != null

    fun toggleWaiting() {
        if (waitingEnabled) stopLooking() else startLooking()
    }

    fun startLooking() {
        // The start time is set only on the off-to-on transition, so calling startLooking again
        // keeps the original time.
        if (!waitingEnabled) {
            searchStartedAtMs = clock()
        }
        waitingEnabled = true
    }

    fun stopLooking() {
        waitingEnabled = false
        searchStartedAtMs = null
    }

    fun cycleMinOtherHumans() {
        // Cycles 0, 1, 2, 3, then back to 0; the setter persists the new value.
        minOtherHumans = (minOtherHumans + 1) % 4
    }

    fun cycleRounds() {
        queueRounds = when (queueRounds) {
            QueueRounds.Either -> QueueRounds.One
            QueueRounds.One -> QueueRounds.Two
            QueueRounds.Two -> QueueRounds.Either
        }
        persistFindPreferences()
    }

    fun cycleChicken() {
        queueChicken = when (queueChicken) {
            QueueChicken.Either -> QueueChicken.Allowed
            QueueChicken.Allowed -> QueueChicken.Disallowed
            QueueChicken.Disallowed -> QueueChicken.Either
        }
        persistFindPreferences()
    }

    fun resetFindSelection() {
        minOtherHumans = 1
        queueRounds = FindGamePreferences.DEFAULT_ROUNDS
        queueChicken = FindGamePreferences.DEFAULT_CHICKEN
        // The minOtherHumans setter persists only on a change; this call writes all three values
        // either way.
        persistFindPreferences()
    }

    private fun persistFindPreferences() {
        findPreferences.set(
            FindGamePreferences(
                minOtherHumans = minOtherHumans,
                rounds = queueRounds,
                chicken = queueChicken,
            ),
        )
    }

    fun start(token: String) {
        // inFlight and any parked leave are not reset here, so a running request still blocks new
        // sends and a parked leave is still sent when that request returns.
        generation++
        stopped = false
        pending = false
        waitingEnabled = false
        searchStartedAtMs = null
        activeToken = token
        snapshot = null
        lastError = null
        lastSuccessAtMs = 0L
        lastRttMs = null
        lastAttemptAt = 0L
        lastAttemptedActivity = null
        lastAttemptedMinOtherHumans = null
        lastAttemptedRounds = null
        lastAttemptedChicken = null
        lastSentActivity = null
        lastSentMinOtherHumans = null
        lastSentRounds = null
        lastSentChicken = null
        lastTickActivity = null
        leaveOnDone = null
        leaveRefreshSnapshot = false
        suppressSeatedSnapshot = false
        // isStale measures from this time until the first success.
        startedAtMs = clock()
    }

    fun replaceToken(token: String) {
        if (stopped || activeToken == null) {
            start(token)
            return
        }
        // Keep the running session; only swap the token future heartbeats use.
        generation++
        activeToken = token
    }

    /** Leaves the current table immediately and stops looking for a game. */
    fun cancelAndLeave(onDone: (() -> Unit)? = null) {
        // Stops a running heartbeat's snapshot from reinstating the seat, since its callback will
        // see a newer generation.
        generation++
        waitingEnabled = false
        searchStartedAtMs = null
        // Do not carry the old seat forward when the overlay ticks this frame.
        lastTickActivity = PresenceActivity.Idle
        // Stays on until a snapshot arrives without a table; see applyIncomingSnapshot.
        suppressSeatedSnapshot = true
        dropLocalSeat()
        val token = activeToken
        // Without a live session, onDone runs at once and nothing is sent.
        if (token == null || stopped) {
            onDone?.invoke()
            return
        }
        if (inFlight) {
            // The leave is sent once the running heartbeat returns.
            leaveToken = token
            leaveOnDone = onDone
            // After the leave completes, requestNow fetches a fresh snapshot.
            leaveRefreshSnapshot = true
            leaveWhenIdle = true
            return
        }
        sendLeaveNow(token, refreshSnapshot = true, onDone = onDone)
    }

    /** Stops heartbeats and sends a leave for the given token. */
    fun stopAndLeave(token: String?) {
        // If a heartbeat is in-flight, the leave request waits until it has finished.
        leaveToken = token
        leaveOnDone = null
        leaveRefreshSnapshot = false
        generation++
        stopped = true
        pending = false
        activeToken = null
        waitingEnabled = false
        searchStartedAtMs = null
        lastTickActivity = null
        lastRttMs = null
        // A null token sends no leave and also discards any leave already parked.
        if (token == null) {
            leaveWhenIdle = false
            leaveToken = null
            return
        }
        if (inFlight) {
            // The parked leave is sent from the running callback, which then drops its own result
            // because of the generation bump.
            leaveWhenIdle = true
        } else {
            sendLeaveNow(token)
            leaveWhenIdle = false
            leaveToken = null
        }
    }

    /** Stops heartbeats without notifying the server. */
    fun stop() {
        // A running request is not cancelled; its result is dropped by the generation check, and
        // any parked leave is discarded.
        generation++
        stopped = true
        pending = false
        activeToken = null
        waitingEnabled = false
        searchStartedAtMs = null
        lastTickActivity = null
        leaveWhenIdle = false
        leaveToken = null
        leaveOnDone = null
        leaveRefreshSnapshot = false
        lastRttMs = null
    }

    /** Sends a heartbeat right away, or queues one if a request is running. */
    fun requestNow() {
        if (stopped || activeToken == null) return
        // Overwrites the tick activity with Waiting or Idle, so a Playing activity from tick is
        // replaced by Idle until the next tick.
        lastTickActivity = defaultActivity()
        if (inFlight) { pending = true; return }
        sendHeartbeatNow(lastTickActivity!!)
    }

    fun tick(nowMs: Long, activity: PresenceActivity) {
        // Recorded even when stopped, so a later callback or requestNow can use it.
        lastTickActivity = activity
        if (stopped || activeToken == null) return
        // Preferences count only while Waiting; they are compared with the last attempt, so a
        // failed attempt is not resent early just because of them.
        val prefsChanged =
            activity == PresenceActivity.Waiting &&
            (minOtherHumans != lastAttemptedMinOtherHumans ||
                queueRounds != lastAttemptedRounds ||
                queueChicken != lastAttemptedChicken)
        // Only flags pending; the callback sends the follow-up.
        if (inFlight) {
            // A change while a request runs is sent once it returns.
            if (activity != lastAttemptedActivity || prefsChanged) pending = true
            return
        }
        // With lastAttemptAt 10_000, a tick at 14_999 is not due by interval, but one at 15_000
        // is.
        val due = lastAttemptAt == 0L ||
            nowMs - lastAttemptAt >= HEARTBEAT_INTERVAL_MS ||
            activity != lastAttemptedActivity ||
            prefsChanged ||
            pending
        if (!due) return
        pending = false
        sendHeartbeatNow(activity, nowMs)
    }

    fun isStale(nowMs: Long): Boolean {
        // Before the first success, staleness counts from start; if start was never called,
        // startedAtMs is zero and the client is never stale. Started at 1_000 with no success, it
        // is stale from 16_000.
        if (lastSuccessAtMs == 0L) {
            return startedAtMs != 0L && nowMs - startedAtMs >= STALE_AFTER_MS
        }
        return nowMs - lastSuccessAtMs >= STALE_AFTER_MS
    }

    private fun defaultActivity(): PresenceActivity {
        return if (waitingEnabled) PresenceActivity.Waiting else PresenceActivity.Idle
    }

    /** Optimistically leaves a table on this screen; the next poll reconciles. */
    private fun dropLocalSeat() {
        // With no snapshot there is nothing to adjust.
        val snap = snapshot ?: return
        snapshot = withoutSeat(snap)
    }

    private fun withoutSeat(snap: PresenceSnapshot): PresenceSnapshot {
        val self = snap.self ?: return snap
        // Returns the same instance when there is neither a table nor a Playing activity.
        if (self.table == null && self.activity != PresenceActivity.Playing) return snap
        return snap.copy(
            self = self.copy(
                activity = if (self.activity == PresenceActivity.Playing) PresenceActivity.Idle else self.activity,
                table = null,
            ),
        )
    }

    private fun applyIncomingSnapshot(snap: PresenceSnapshot): PresenceSnapshot {
        // While suppressing, seated snapshots are stripped; the first one with no table, or with
        // no self, ends suppression.
        if (!suppressSeatedSnapshot) return snap
        val self = snap.self
        if (self?.table != null) return withoutSeat(snap)
        suppressSeatedSnapshot = false
        return snap
    }

    // tick passes its own nowMs; other callers use the clock.
    private fun sendHeartbeatNow(activity: PresenceActivity, nowMs: Long = clock()) {
        val token = activeToken ?: return
        if (stopped) return
        inFlight = true
        pending = false
        lastAttemptAt = nowMs
        lastAttemptedActivity = activity
        // Preferences are sent only while Waiting and are null otherwise, so switching to Waiting
        // always counts as a preference change.
        val outgoingMinOtherHumans =
            if (activity == PresenceActivity.Waiting) minOtherHumans else null
        val outgoingQueueRounds =
            if (activity == PresenceActivity.Waiting) queueRounds else null
        val outgoingQueueChicken =
            if (activity == PresenceActivity.Waiting) queueChicken else null
        lastAttemptedMinOtherHumans = outgoingMinOtherHumans
        lastAttemptedRounds = outgoingQueueRounds
        lastAttemptedChicken = outgoingQueueChicken
        val gen = generation
        api.heartbeat(
            token,
            activity,
            minOtherHumans = outgoingMinOtherHumans,
            rounds = outgoingQueueRounds,
            chicken = outgoingQueueChicken,
        ) { result ->
            inFlight = false
            // The parked leave is sent before the generation check, so it still goes out after
            // stopAndLeave.
            if (leaveWhenIdle && leaveToken != null) {
                val leaveNow = leaveToken!!
                val followUp = leaveOnDone
                val refreshAfterLeave = leaveRefreshSnapshot
                leaveWhenIdle = false
                leaveToken = null
                leaveOnDone = null
                leaveRefreshSnapshot = false
                sendLeaveNow(leaveNow, refreshAfterLeave, followUp)
            }
            if (gen != generation || stopped) return@heartbeat
            result.onSuccess { snap ->
                val displaySnap = applyIncomingSnapshot(snap)
                snapshot = displaySnap
                onSnapshot?.invoke(displaySnap)
                lastError = null
                lastSuccessAtMs = clock()
                // Sent at 1_000 and succeeded at 1_230, this gives 230.
                lastRttMs = (lastSuccessAtMs - nowMs).coerceIn(0L, 99999L).toInt()
                val sentActivity = activity
                lastSentActivity = sentActivity
                lastSentMinOtherHumans = outgoingMinOtherHumans
                lastSentRounds = outgoingQueueRounds
                lastSentChicken = outgoingQueueChicken
                // Falls back to the sent activity when no tick has recorded one.
                val latestActivity = lastTickActivity ?: sentActivity
                val latestPrefsChanged =
                    latestActivity == PresenceActivity.Waiting &&
                    (minOtherHumans != lastSentMinOtherHumans ||
                        queueRounds != lastSentRounds ||
                        queueChicken != lastSentChicken)
                // Sends a follow-up so that changes made during the request reach the server
                // without waiting for the interval.
                if (pending || latestActivity != lastSentActivity || latestPrefsChanged) {
                    pending = false
                    sendHeartbeatNow(latestActivity)
                }
            }.onFailure { err ->
                lastError = err.message
                // Unauthorized: stop and hand the token back to the caller.
                if (err is PresenceException && err.unauthorized) {
                    // stop bumps the generation and clears the token before the caller is told
                    // which token was rejected.
                    stop()
                    onUnauthorized?.invoke(token)
                } else if (pending) {
                    // Retry at once only if another heartbeat is owed.
                    pending = false
                    sendHeartbeatNow(lastTickActivity ?: activity)
                }
            }
        }
    }

    private fun sendLeaveNow(
        token: String,
        refreshSnapshot: Boolean = false,
        onDone: (() -> Unit)? = null,
    ) {
        // The leave result is ignored; onDone runs whether or not the leave succeeded.
        api.leave(token) { _ ->
            onDone?.invoke()
            // Refreshes only if a session is still running; requestNow then sends a heartbeat or
            // queues one.
            if (refreshSnapshot && !stopped && activeToken != null) {
                requestNow()
            }
        }
    }

    companion object {
        /** Heartbeat cadence. */
        const val HEARTBEAT_INTERVAL_MS = 5_000L

        /** Without a successful heartbeat for this long, the presence data counts as stale. */
        const val STALE_AFTER_MS = 15_000L
    }
}
