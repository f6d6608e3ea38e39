package valtaren.zungjunggame.ui.stack

/**
 * What kind of session is running.
 */
enum class SessionKind { Menu, FreePlay, Tutorial, Online }
