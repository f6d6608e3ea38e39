/*
 * Wire form of a choice: a kind string plus an integer payload that defaults to 0.
 */
package valtaren.zungjunggame.net

data class ChoiceWire(
    val kind: String,
    val payload: Int = 0,
)
