@file:JvmName("UiPreferencesKt")

package valtaren.zungjunggame.persist

import valtaren.zungjunggame.state.StateKey

/**
 * Storage key for [UiPreferences], supplying [UiPreferences.DEFAULT] as its fallback.
 */
internal val uiPreferencesKey = StateKey(
    namespace = "ui",
    name = "prefs",
    schema = UiPreferencesSchema,
    default = { UiPreferences.DEFAULT },
)
