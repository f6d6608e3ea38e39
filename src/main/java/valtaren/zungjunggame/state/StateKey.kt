package valtaren.zungjunggame.state

/**
 * A typed identity for one piece of stored state.
 *
 * A key fixes its [namespace], its [name] (the stable identifier) and its [schema] (how a value of type [S] is (de)serialized).
 *
 * @property default lazily supplies the value used when nothing is stored; null by default.
 * @property secret when true the value is treated as secret.
 */
class StateKey<S>(
    val namespace: String,
    val name: String,
    val schema: Schema<S>,
    val default: () -> S? = { null },
    val secret: Boolean = false,
) {
    // Joined with a dot, so namespace "a.b" with name "c" collides with namespace "a" and name
    // "b.c".
    val fullName: String get() = "$namespace.$name"
}
