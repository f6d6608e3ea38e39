package valtaren.zungjunggame.ui

/** Branded component id: a leaf's stable identity, distinct from any other string. */
@JvmInline
value class ComponentId(val value: String)
