package valtaren.zungjunggame.i18n

/** Fan-out for [AppLocale] changes to UI listeners. */
object LocaleBus {
    /** A subscriber notified when the app locale changes. */
    fun interface Listener {
        fun onLocaleChanged(locale: AppLocale)
    }

    /**
     * A LinkedHashSet keeps notification in registration order and ignores a second add of the
     * same listener.
     */
    private val listeners = LinkedHashSet<Listener>()

    fun addListener(listener: Listener) {
        listeners += listener
    }

    fun removeListener(listener: Listener) {
        listeners -= listener
    }

    /** Drop all listeners. */
    fun clearListeners() {
        listeners.clear()
    }

    /** Notifies a snapshot of the listeners, so they may unsubscribe while being notified. */
    fun fire(locale: AppLocale) {
        // A listener added during a fire is not called until the next fire, and one removed during
        // it may still be called this time.
        listeners.toList().forEach { it.onLocaleChanged(locale) }
    }
}
