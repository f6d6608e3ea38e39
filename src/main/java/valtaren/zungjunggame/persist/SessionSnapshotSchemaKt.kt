@file:JvmName("SessionSnapshotSchemaKt")

package valtaren.zungjunggame.persist

import valtaren.zungjunggame.state.StateKey

/** Persisted key for the freeplay session snapshot. */
val sessionSnapshotKey: StateKey<SessionSnapshot> =
    StateKey("session", "freeplay", SessionSnapshotSchema)
