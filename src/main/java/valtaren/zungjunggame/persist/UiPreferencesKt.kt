@file:JvmName("UiPreferencesKt")

package valtaren.zungjunggame.persist

import valtaren.zungjunggame.state.StateKey

/**
 * Storage key for [UiPreferences], supplying [UiPreferences.DEFAULT] as its fallback.
 */
internal val UiPreferencesKey = StateKey(
    namespace = "ui",
    id = "prefs",
    schema = UiPreferencesSchema,
    fallback = { UiPreferences.DEFAULT },
)
