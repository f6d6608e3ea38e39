@file:JvmName("RememberedRouteUiKt")

package valtaren.zungjunggame.persist

import valtaren.zungjunggame.state.StateKey

/**
 * Stored under namespace "ui" with name "remembered"; EMPTY is returned when nothing is stored.
 */
val rememberedRouteUiKey = StateKey(
    namespace = "ui",
    name = "remembered",
    schema = RememberedRouteUiSchema,
    default = { RememberedRouteUi.EMPTY },
)
