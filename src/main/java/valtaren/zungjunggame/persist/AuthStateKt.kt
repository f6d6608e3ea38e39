package valtaren.zungjunggame.persist

import valtaren.zungjunggame.state.StateKey

/** A hard cap on stored statuses keeps a corrupted count from allocating. */
private const val MAX_STATUSES = 32

/**
 * Has no default; tolerateCorruption is set so a damaged session record is tolerated rather than
 * failing.
 */
val AuthPersistedSessionKey: StateKey<AuthPersistedSession> =
    StateKey(
        group = "auth",
        key = "session",
        schema = AuthPersistedSessionSchema,
        tolerateCorruption = true,
    )

val DismissedFirstLoginPromptsKey: StateKey<Set<String>> =
    StateKey(
        group = "auth",
        key = "firstLogin",
        schema = DismissedFirstLoginPromptsSchema,
        default = { emptySet() },
    )
