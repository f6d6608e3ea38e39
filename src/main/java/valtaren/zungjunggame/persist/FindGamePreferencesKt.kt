/*
 * Declares the online/find state key, encoded by FindGamePreferencesSchema, defaulting to
 * FindGamePreferences.DEFAULT.
 */
package valtaren.zungjunggame.persist

import valtaren.zungjunggame.state.StateKey

val findGamePreferencesKey: StateKey<FindGamePreferences> =
    StateKey("online", "find", FindGamePreferencesSchema, { FindGamePreferences.DEFAULT })
