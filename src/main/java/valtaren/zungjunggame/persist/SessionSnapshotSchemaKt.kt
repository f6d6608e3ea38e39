@file:JvmName("SessionSnapshotSchemaKt")

package valtaren.zungjunggame.persist

import valtaren.zungjunggame.state.StateKey

/** Persisted key for the freeplay session snapshot. */
val SessionSnapshotKey: StateKey<SessionSnapshot> =
    StateKey("session", "freeplay", SessionSnapshotSchema)
