/*
 * Maps each navigation route to the LayerSpec that decides how its layer behaves in the UI stack.
 * specFor starts from the role defaults for the route's kind (screen, context layer, modal,
 * overlay, tooltip or reference). It then changes flags by looking the route id up in the fixed id
 * sets and tables below, plus a few branches for specific modal and overlay ids. Last, it attaches
 * a saved-state codec through state(). Ids that appear in no set keep the role defaults.
 */
package valtaren.zungjunggame.runtime

import valtaren.zungjunggame.features.local.SetupCardCodec
import valtaren.zungjunggame.features.menu.GameMenuCardCodec
import valtaren.zungjunggame.features.online.hub.OnlineHubCodec
import valtaren.zungjunggame.features.ratinghistory.RatingHistoryCodec
import valtaren.zungjunggame.features.tutorial.TutorialShellCodec
import valtaren.zungjunggame.persist.ReferenceNavCodec
import valtaren.zungjunggame.ui.RouteScrollCodec
import valtaren.zungjunggame.ui.RouteStateCodec
import valtaren.zungjunggame.ui.stack.ContentPolicy
import valtaren.zungjunggame.ui.stack.LayerPolicy
import valtaren.zungjunggame.ui.stack.LayerRole
import valtaren.zungjunggame.ui.stack.LayerSpec
import valtaren.zungjunggame.ui.stack.Presentation
import valtaren.zungjunggame.ui.stack.Route
import valtaren.zungjunggame.ui.stack.SessionKind

object RouteSpecs {

    /**
     * Modal ids that are closed by back navigation. An id that is also in ANNOUNCED_LAYERS, such
     * as notice_popup, is dismissable but not persisted.
     */
    private val DISMISSABLE_MODALS = setOf(
        "confirm",
        "score_table", "match_history", "leaderboard",
        "shadow_ranked_attempts", "shadow_ranked_hands",
        "notices", "notice_popup",
        "language_picker", "settings",
        "new_game_setup",
        "change_display_name",
    )

    /**
     * Modal and overlay ids that are built with persists = false. Every other modal and overlay
     * persists.
     */
    private val ANNOUNCED_LAYERS = setOf(
        "first_login_alias", "starting_level",
        "online_connect",
        "away", "hint_button", "score_breakdown", "notice_popup",
        "tutorial_lesson", "tutorial_coach", "tutorial_quiz",
    )

    /**
     * Screens and context layers listed here get onFelt = false, and all others get true. Modals
     * keep the role default except rating_history.
     */
    private val OFF_FELT = setOf("local_board", "online_table", "tutorial_shell")
    private val MENU_SURFACES = setOf("root_menu", "local_menu")
    private val LOCAL_SPACE_PROVIDERS = setOf("tutorial_shell")
    /**
     * This set is read only when STATE_CODECS has the id, so an entry takes effect only if its
     * route also has a codec.
     */
    private val REMEMBERED_STATES = setOf(
        "online_hub",
        "tutorial_shell",
        "reference",
        "rating_history",
    )

    /**
     * Several routes may share one codec. Ids missing here carry no saved state, and their
     * remembersState is left untouched.
     */
    private val STATE_CODECS = mapOf<String, RouteStateCodec<*>>(
        "root_menu" to GameMenuCardCodec,
        "local_menu" to GameMenuCardCodec,
        "game_menu" to GameMenuCardCodec,
        "new_game_setup" to SetupCardCodec,
        "online_hub" to OnlineHubCodec,
        "tutorial_shell" to TutorialShellCodec,
        "score_table" to RouteScrollCodec,
        "match_history" to RouteScrollCodec,
        "leaderboard" to RouteScrollCodec,
        "rating_history" to RatingHistoryCodec,
        "shadow_ranked_attempts" to RouteScrollCodec,
        "shadow_ranked_hands" to RouteScrollCodec,
        "notices" to RouteScrollCodec,
        "language_picker" to RouteScrollCodec,
        "reference" to ReferenceNavCodec,
    )

    /**
     * Only context layers read this table. A layer id missing from it gets contextKind null.
     */
    private val CONTEXT_KINDS = mapOf(
        "local_menu" to SessionKind.FreePlay,
        "local_board" to SessionKind.FreePlay,
        "online_table" to SessionKind.Online,
        "tutorial_shell" to SessionKind.Tutorial,
    )

    fun specFor(route: Route): LayerSpec = when (route) {
        is Route.Screen -> LayerSpec.defaultsFor(LayerRole.Screen).state(route.id).copy(
            menuSurface = route.id in MENU_SURFACES,
            onFelt = route.id !in OFF_FELT,
        )
        is Route.Layer -> LayerSpec.defaultsFor(LayerRole.Context).copy(
            contextKind = CONTEXT_KINDS[route.id],
            menuSurface = route.id in MENU_SURFACES,
            onFelt = route.id !in OFF_FELT,
            content = if (route.id in LOCAL_SPACE_PROVIDERS) {
                ContentPolicy.ProvidesSpace
            } else {
                ContentPolicy.Normal
            },
        ).state(route.id)
        is Route.Modal -> {
            val base = LayerSpec.defaultsFor(LayerRole.Modal)
                .persisting(route.id !in ANNOUNCED_LAYERS)
                .state(route.id)
            // Branch order matters: rating_history is matched before the dismissable set. Every
            // branch except online_connect sets suppressesConnectCard to true for all ids but
            // score_table.
            when {
                route.id == "online_connect" -> base.copy(
                    ignoreInertCover = false,
                    suppressesConnectCard = false,
                )
                route.id == "rating_history" -> base.copy(
                    policy = base.policy.copy(presentation = Presentation.Opaque),
                    dismissOnBack = true,
                    onFelt = false,
                    suppressesConnectCard = route.id != "score_table",
                )
                route.id in DISMISSABLE_MODALS -> base.copy(
                    dismissOnBack = true,
                    suppressesConnectCard = route.id != "score_table",
                )
                else -> base.copy(suppressesConnectCard = route.id != "score_table")
            }
        }
        is Route.Overlay -> {
            val modal = LayerSpec.defaultsFor(LayerRole.Overlay)
            // Unlisted overlay ids keep the Overlay role defaults unchanged.
            val base = when (route.id) {
                "hint_button" -> modal.copy(countsPresence = false)
                "score_breakdown", "tutorial_lesson" ->
                    modal.copy(content = ContentPolicy.InSpace(0))
                "away" ->
                    modal.copy(
                        countsPresence = true,
                        ignoreInertCover = true,
                        suppressesConnectCard = true,
                    )
                "tutorial_coach" ->
                    modal.copy(
                        ignoreInertCover = true,
                        content = ContentPolicy.InSpace(1),
                    )
                "tutorial_quiz" ->
                    modal.copy(
                        ignoreInertCover = true,
                        content = ContentPolicy.InSpace(0),
                    )
                else -> modal
            }
            // This runs after the id branch and overrides only policy.persists. For example, away
            // is announced, so it ends with persists = false.
            base.persisting(route.id !in ANNOUNCED_LAYERS)
        }
        is Route.Tooltip -> LayerSpec.defaultsFor(LayerRole.Tooltip)
        is Route.Reference -> LayerSpec.defaultsFor(LayerRole.Overlay).copy(
            ignoreInertCover = true,
            suppressesConnectCard = true,
            onFelt = false,
            policy = LayerPolicy(Presentation.Below, persists = true),
            dismissOnBack = true,
            countsPresence = true,
        ).state("reference")
    }

    /**
     * Replaces only the persists flag and keeps the policy's presentation.
     */
    private fun LayerSpec.persisting(persist: Boolean) = copy(
        policy = policy.copy(persists = persist),
    )

    // Attaches the route's state codec, if it has one.
    private fun LayerSpec.state(id: String): LayerSpec =
        STATE_CODECS[id]?.let {
            // With no codec, the receiver is returned unchanged.
            copy(
                state = it,
                remembersState = id in REMEMBERED_STATES,
            )
        } ?: this
}
