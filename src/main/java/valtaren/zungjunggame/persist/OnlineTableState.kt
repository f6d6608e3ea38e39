/*
 * Declares the online/table key, storing the table id through OnlineTableIdSchema.
 */
package valtaren.zungjunggame.persist

import valtaren.zungjunggame.state.StateKey

val onlineTableIdKey: StateKey<String> =
    StateKey("online", "table", OnlineTableIdSchema, { "" })
