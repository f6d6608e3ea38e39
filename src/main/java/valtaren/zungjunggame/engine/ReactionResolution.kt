/*
 * Result of resolving reactions: either every seat passed, or one seat's winning choice.
 */
package valtaren.zungjunggame.engine

internal sealed interface ReactionResolution {
    data object AllPass : ReactionResolution
    data class Winning(val seat: Int, val choice: Choice) : ReactionResolution
}
