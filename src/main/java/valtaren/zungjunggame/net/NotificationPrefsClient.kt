package valtaren.zungjunggame.net

import valtaren.zungjunggame.state.StateSlot
import kotlin.Result

/**
 * Model for the notification preferences form: the server-authoritative digest
 * opt-in + interval, read with a GET and **written back on every change**.
 *
 * Pure logic: the [NotificationPrefsReader]/[NotificationPrefsWriter] do the HTTP
 * ([NotificationPrefsApi] by default) and the prefs live in a [StateSlot], so this
 * is unit-testable headlessly.
 *
 * A change optimistically updates [prefs] then confirms it with the server's echo;
 * on failure it rolls back and surfaces the error. A 401 additionally invokes
 * [onUnauthorized] with the token that was rejected.
 *
 * @param slot the prefs shared scene-to-scene; updated on every successful answer.
 * @param reader fetches the current settings.
 * @param writer persists a new setting.
 */
class NotificationPrefsClient(
    private val slot: StateSlot<NotificationPrefs>,
    private val reader: NotificationPrefsReader = NotificationPrefsApi,
    private val writer: NotificationPrefsWriter = NotificationPrefsApi,
) {
    // Starts from the value already held in the slot.
    var prefs: NotificationPrefs = slot.requireValue()
        private set

    /** Non-null when a change failed to save or the load failed. */
    var error: String? = null
        private set

    /**
     * Called (on the main thread) when a request came back 401, so the owner can drop
     * the expired token and return to the login form.
     */
    var onUnauthorized: ((token: String) -> Unit)? = null

    private val gate = RequestGate()

    /**
     * Abandon requests in flight, clear the slot and reset [prefs] to
     * [NotificationPrefs.DEFAULT].
     */
    fun clear() {
        gate.supersede()
        slot.clear()
        prefs = NotificationPrefs.DEFAULT
        error = null
    }

    /**
     * Load the current settings for [token]. If either [language] or [timeZone] is
     * supplied and differs from the stored row, push the new values back immediately.
     */
    fun refresh(token: String, language: String? = null, timeZone: String? = null) {
        reader.get(token, gate.begin { result ->
            result.fold(
                onSuccess = {
                    prefs = it; error = null; slot.set(it)
                    // Fold the supplied values into the loaded row and write them back
                    // right after the load when they change anything.
                    val next = it.copy(
                        language = language ?: it.language,
                        timeZone = timeZone ?: it.timeZone, )
                    if (next != it) {
                        write(token, next)
                    }
                },
                onFailure = { fail(it, token) },
            )
        })
    }

    /** Flip the email-opt-in switch for [token]; persists immediately. */
    fun toggleEmailOptIn(token: String) {
        write(token, prefs.copy(emailOptIn = !prefs.emailOptIn))
    }

    /**
     * Set the digest interval for [token] to [hours]; persists immediately. The value
     * is coerced onto [NotificationPrefsScale.HOURS] here too, so a programmatic call
     * can't write an off-scale hour.
     */
    fun setDigestIntervalHours(token: String, hours: Int) {
        write(token, prefs.copy(digestIntervalHours = NotificationPrefsScale.coerce(hours)))
    }

    /**
     * Set the preferred email language for [token] to [tag], optionally also
     * updating the [timeZone] in the same write. No-ops when neither field
     * actually changes, so re-selecting the current value doesn't round-trip.
     */
    fun setLanguage(token: String, tag: String, timeZone: String? = null) {
        val next = prefs.copy(language = tag, timeZone = timeZone ?: prefs.timeZone)
        if (next == prefs) return
        write(token, next)
    }

    /**
     * Optimistically apply [next], then persist it; the server's echo replaces [prefs]
     * on success.
     */
    private fun write(token: String, next: NotificationPrefs) {
        val previous = prefs
        prefs = next
        error = null
        writer.put(token, next, gate.begin { result ->
            result.fold(onSuccess = { prefs = it; error = null; slot.set(it) },
                onFailure = { prefs = previous; fail(it, token) })
        })
    }

    private fun fail(err: Throwable, token: String) {
        error = err.message
        if (err is NotificationPrefsException && err.unauthorized) onUnauthorized?.invoke(token)
    }
}
