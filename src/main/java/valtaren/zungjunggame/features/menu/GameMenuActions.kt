/*
 * Connects game menu overlay actions to component action ids, and those ids to intents the router
 * runs. idFor gives each overlay action its id. actionFor parses a verdict's selected id back into
 * an action. toIntent maps ids to intents, and some results depend on the current route. outside
 * and back give fixed answers.
 */
package valtaren.zungjunggame.features.menu

import valtaren.zungjunggame.features.confirm.ConfirmPrompt
import valtaren.zungjunggame.input.Intent
import valtaren.zungjunggame.runtime.RouteActions
import valtaren.zungjunggame.ui.ComponentAction
import valtaren.zungjunggame.ui.stack.Route

/** 게임 메뉴 카드의 component action id와 화면 소유 route intent의 양방향 매핑. */
object GameMenuActions : RouteActions {
    const val NEW_GAME = "menu.newGame"
    const val CONTINUE = "menu.continue"
    const val PLAY_AGAINST_BOTS = "menu.playAgainstBots"
    const val TUTORIAL = "menu.tutorial"
    const val LOG_IN = "menu.logIn"
    const val LOG_OUT = "menu.logOut"
    const val IDENTITY = "menu.identity"
    const val DROPDOWN_LOG_OUT = "menu.dropdown.logOut"
    const val DROPDOWN_CHANGE_NAME = "menu.dropdown.changeName"
    const val PLAYERS = "menu.players"
    const val REFERENCE = "menu.reference"
    const val FORFEIT = "menu.forfeit"
    const val EXIT_TO_MAIN_MENU = "menu.exitToMainMenu"
    const val EXIT = "menu.exit"
    const val ABOUT = "menu.about"
    const val SETTINGS = "menu.settings"
    const val SCORE_TABLE = "menu.scoreTable"
    const val LANGUAGE = "menu.language"
    const val NOTICES = "menu.notices"

    /**
     * The when covers every overlay action, so a new action needs a branch here. ChangeName uses
     * the dropdown id, while LogOut uses the plain menu id, so no action produces IDENTITY or
     * DROPDOWN_LOG_OUT.
     */
    fun idFor(action: GameMenuOverlay.Action): String = when (action) {
        GameMenuOverlay.Action.NewGame -> NEW_GAME
        GameMenuOverlay.Action.Continue -> CONTINUE
        GameMenuOverlay.Action.PlayAgainstBots -> PLAY_AGAINST_BOTS
        GameMenuOverlay.Action.Tutorial -> TUTORIAL
        GameMenuOverlay.Action.LogIn -> LOG_IN
        GameMenuOverlay.Action.LogOut -> LOG_OUT
        GameMenuOverlay.Action.ChangeName -> DROPDOWN_CHANGE_NAME
        GameMenuOverlay.Action.Players -> PLAYERS
        GameMenuOverlay.Action.Reference -> REFERENCE
        GameMenuOverlay.Action.Forfeit -> FORFEIT
        GameMenuOverlay.Action.ExitToMainMenu -> EXIT_TO_MAIN_MENU
        GameMenuOverlay.Action.Exit -> EXIT
        GameMenuOverlay.Action.About -> ABOUT
        GameMenuOverlay.Action.Settings -> SETTINGS
        GameMenuOverlay.Action.ScoreTable -> SCORE_TABLE
        GameMenuOverlay.Action.OpenLanguage -> LANGUAGE
        GameMenuOverlay.Action.Notices -> NOTICES
    }

    fun actionFor(verdict: GameMenuVerdict): ComponentAction? {
        // selectedId must be an enum constant name such as "NewGame", not an id like
        // "menu.newGame". A null or unknown name yields null instead of throwing.
        val action = verdict.selectedId?.let { runCatching { GameMenuOverlay.Action.valueOf(it) }.getOrNull() } ?: return null
        return ComponentAction(idFor(action))
    }

    /**
     * Some ids share an intent. IDENTITY and LOG_IN both log in, and DROPDOWN_LOG_OUT and LOG_OUT
     * both log out. Any id not listed gives null.
     */
    override fun toIntent(route: Route, action: ComponentAction): Intent? = when (action.id) {
        NEW_GAME -> Intent.NewGame
        // 메뉴가 game_menu modal로 떠 있으면 닫기만 하고, 그 밖에는 로컬 판 layer를 연다.
        CONTINUE -> when (route) {
            Route.Modal("game_menu") -> Intent.HideMenu
            else -> Intent.PushRoute(Route.Layer("local_board"))
        }
        PLAY_AGAINST_BOTS -> Intent.PlayAgainstBots
        TUTORIAL -> Intent.OpenTutorial
        LOG_IN -> Intent.LogIn
        LOG_OUT -> Intent.LogOut
        IDENTITY -> Intent.LogIn
        DROPDOWN_LOG_OUT -> Intent.LogOut
        DROPDOWN_CHANGE_NAME -> Intent.EditDisplayName
        PLAYERS -> Intent.OpenOnline(null)
        REFERENCE -> Intent.OpenReference()
        FORFEIT -> Intent.PushRoute(ConfirmPrompt.Forfeit.route()) // 확인 prompt를 띄운다.
        EXIT_TO_MAIN_MENU -> Intent.ExitToMainMenu
        EXIT -> Intent.ExitApp
        // About reuses the reference intent, passing the "about-license" argument instead of the
        // default.
        ABOUT -> Intent.OpenReference("about-license")
        SETTINGS -> Intent.PushRoute(Route.Modal("settings"))
        SCORE_TABLE -> Intent.PushRoute(Route.Modal("score_table"))
        LANGUAGE -> Intent.PushRoute(Route.Modal("language_picker"))
        NOTICES -> Intent.ViewNotices
        else -> null
    }

    /**
     * A tap outside sends Back, while the back key hides the menu whatever the route.
     */
    override fun outside(): Intent? = Intent.Back
    override fun back(route: Route): Intent? = Intent.HideMenu
}
