package valtaren.zungjunggame.input

import valtaren.zungjunggame.ui.ComponentAction
import valtaren.zungjunggame.ui.stack.RouteInstance

/**
 * One hit-test result. [On] is a hit on a component action of an instance;
 * [Outside] is a hit on an instance outside its components.
 */
sealed interface ResolvedHit {
    /**
     * `action` is the component action hit inside `instance`.
     */
    data class On(val instance: RouteInstance, val action: ComponentAction) : ResolvedHit
    /**
     * The instance was hit, but none of its component actions were.
     */
    data class Outside(val instance: RouteInstance) : ResolvedHit
}
