/*
 * Binds the stack state schema to a key whose default is an empty stack.
 */
@file:JvmName("StackStateSchemaKt")

package valtaren.zungjunggame.ui.stack

import valtaren.zungjunggame.state.StateKey

val stackStateKey: StateKey<StackState> =
    StateKey("stack", "state", StackStateSchema, { StackState.EMPTY })
