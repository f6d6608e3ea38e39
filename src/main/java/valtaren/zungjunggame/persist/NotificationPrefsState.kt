package valtaren.zungjunggame.persist

import valtaren.zungjunggame.net.NotificationPrefs
import valtaren.zungjunggame.state.StateKey

/** The notification opt-in preferences. */
val notificationPrefsKey: StateKey<NotificationPrefs> =
    StateKey("notification", "prefs", NotificationPrefsSchema, { NotificationPrefs.DEFAULT })
