package valtaren.zungjunggame.persist

import valtaren.zungjunggame.state.StateKey

/** A hard cap on stored statuses keeps a corrupted count from allocating. */
private const val MAX_STATUSES = 32

/**
 * Has no default; a damaged session record reads as null (signed out) rather than failing.
 */
val authPersistedSessionKey: StateKey<AuthPersistedSession> =
    StateKey(
        namespace = "auth",
        name = "session",
        schema = AuthPersistedSessionSchema,
    )

/**
 * Reads as the empty set when the cell is absent, unlike the session key, which has no default.
 */
val dismissedFirstLoginPromptsKey: StateKey<Set<String>> =
    StateKey(
        namespace = "auth",
        name = "firstLogin",
        schema = DismissedFirstLoginPromptsSchema,
        default = { emptySet() },
    )
