@file:JvmName("RememberedRouteUiKt")

package valtaren.zungjunggame.persist

import valtaren.zungjunggame.state.StateKey

/**
 * Stored under folder "ui" with name "remembered"; EMPTY is returned when nothing is stored.
 */
val RememberedRouteUiKey = StateKey(
    folder = "ui",
    name = "remembered",
    schema = RememberedRouteUiSchema,
    default = { RememberedRouteUi.EMPTY },
)
