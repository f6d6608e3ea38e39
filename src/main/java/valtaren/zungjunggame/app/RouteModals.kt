package valtaren.zungjunggame.app

import valtaren.zungjunggame.runtime.RouteController
import valtaren.zungjunggame.ui.stack.Route
import valtaren.zungjunggame.ui.stack.RouteInstance
import valtaren.zungjunggame.ui.stack.SessionKind

/** Push a modal unless it is already on the stack. */
fun RouteController.pushModal(id: String) {
    // Calling this twice leaves one copy of the modal on the stack.
    pushIfAbsent(Route.Modal(id))
}

/** Replace the game menu card with [route]. */
fun RouteController.replaceMenuCardWith(route: Route) {
    // Removal comes first, so the new card takes the menu's place instead of sitting above it.
    removeModal("game_menu")
    pushIfAbsent(route)
}

/** Card above the game menu, leaving the menu in place. */
fun RouteController.raiseCardOverMenu(route: Route) {
    pushIfAbsent(route)
}

/** Pop the modal if present; returns false if absent. */
fun RouteController.popModal(id: String): Boolean {
    val key = Route.Modal(id).key
    return popIfPresent(key)
}

/** Drop a modal by id when it sits anywhere in the stack. */
fun RouteController.removeModal(id: String): Boolean = remove(Route.Modal(id).key)

/** Entry that built [id], if open. */
fun RouteController.modalEntry(id: String): RouteInstance? {
    val key = Route.Modal(id).key
    // The first match from the start of the entries list is returned.
    return stack.entries.firstOrNull { it.route.key == key }
}

/** Push the game menu card, except on the start menu or a menu surface. */
fun RouteController.showGameMenuCard(kind: SessionKind) {
    // The start menu and menu surfaces do not get this card, so showing it there does nothing.
    if (kind == SessionKind.Menu || stack.menuSurface) return
    pushModal("game_menu")
}

/** Remove the game menu card, except on the start menu or a menu surface. */
fun RouteController.hideGameMenuCard(kind: SessionKind) {
    // Mirrors showGameMenuCard, so on those surfaces the card is never removed here either.
    if (kind == SessionKind.Menu || stack.menuSurface) return
    removeModal("game_menu")
}
