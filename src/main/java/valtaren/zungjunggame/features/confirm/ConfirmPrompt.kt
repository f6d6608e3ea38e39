package valtaren.zungjunggame.features.confirm

import valtaren.zungjunggame.ui.stack.Route

/** The small set of destructive prompts, keyed by a stable enum, not screen-local state. */
enum class ConfirmPrompt(val titleKey: String) {
    AbandonHand("confirm.abandon_hand"),
    NewGame("confirm.new_game"),
    RestartLesson("confirm.restart_lesson"),
    LogOut("confirm.log_out"),
    Forfeit("confirm.forfeit");

    /**
     * The enum name becomes the route argument, so renaming a constant changes the value stored in
     * routes.
     */
    fun route(): Route.Modal = Route.Modal("confirm", mapOf(ARG to name))

    companion object {
        const val ARG = "prompt"
        fun of(route: Route): ConfirmPrompt? {
            val key = route.args[ARG] ?: return null
            // An unknown or stale name gives null instead of throwing; matching is exact and
            // case-sensitive.
            return entries.find { it.name == key }
        }
    }
}
