package valtaren.zungjunggame.net

/** Chicken-variant preference a queue player offers. */
enum class QueueChicken { Allowed, Disallowed, Either }
