package valtaren.zungjunggame.runtime

import valtaren.zungjunggame.ui.stack.Route
import valtaren.zungjunggame.ui.stack.idOrNull

/**
 * The static, registry-independent catalogue of route ids. [GameFeatures.install]
 * checks that its routes cover every id here exactly once.
 */
object RouteIds {
    // Surfaces / panels / layers.
    const val ROOT_MENU = "root_menu"
    /**
     * Every constant here must also appear in all, otherwise the install-time coverage check never
     * sees it.
     */
    const val LOCAL_MENU = "local_menu"
    const val LOCAL_BOARD = "local_board"
    const val ONLINE_HUB = "online_hub"
    const val ONLINE_TABLE = "online_table"
    const val TUTORIAL_SHELL = "tutorial_shell"

    // Confirmation routes.
    const val CONFIRM = "confirm"

    // Stacked setup panels and top popups.
    const val GAME_MENU = "game_menu"
    /**
     * Values must be unique strings; two constants sharing a value would be served by one route
     * and counted as a duplicate at install.
     */
    const val LANGUAGE_PICKER = "language_picker"
    const val SETTINGS = "settings"
    const val NEW_GAME_SETUP = "new_game_setup"
    const val SCORE_TABLE = "score_table"
    const val MATCH_HISTORY = "match_history"
    const val LEADERBOARD = "leaderboard"
    const val RATING_HISTORY = "rating_history"
    const val NOTICES = "notices"
    const val NOTICE_POPUP = "notice_popup"
    /**
     * The two shadow-ranked ids are separate modals, each needing its own route.
     */
    const val SHADOW_RANKED_ATTEMPTS = "shadow_ranked_attempts"
    const val SHADOW_RANKED_HANDS = "shadow_ranked_hands"

    // First-login identity setup.
    const val FIRST_LOGIN_ALIAS = "first_login_alias"
    /**
     * Shares the identity-setup group with first login and is registered as a separate modal.
     */
    const val CHANGE_DISPLAY_NAME = "change_display_name"
    const val STARTING_LEVEL = "starting_level"

    // Stacked reference / connection / hint modes.
    const val ONLINE_CONNECT = "online_connect"
    /**
     * Also the fallback id for any route without its own id, so it must stay in all and be served
     * by exactly one id-less route.
     */
    const val REFERENCE = "reference"
    const val SCORE_BREAKDOWN = "score_breakdown"
    /**
     * The away and hint button ids are served by overlay routes rather than modals.
     */
    const val AWAY = "away"
    const val HINT_BUTTON = "hint_button"

    // Tutorial chrome.
    const val TUTORIAL_LESSON = "tutorial_lesson"
    /**
     * Coach, quiz and lesson are each served by their own overlay, above the tutorial shell layer.
     */
    const val TUTORIAL_COACH = "tutorial_coach"
    const val TUTORIAL_QUIZ = "tutorial_quiz"

    /**
     * Catalog id of [route]: its own id, or [REFERENCE] for routes that have none.
     */
    fun catalogIdOf(route: Route): String = route.idOrNull ?: REFERENCE

    /** Every catalogue id. */
    val all = listOf(
        ROOT_MENU, LOCAL_MENU, LOCAL_BOARD, ONLINE_HUB, ONLINE_TABLE, TUTORIAL_SHELL,
        CONFIRM,
        GAME_MENU, LANGUAGE_PICKER, SETTINGS, NEW_GAME_SETUP, SCORE_TABLE, MATCH_HISTORY,
        LEADERBOARD, RATING_HISTORY, SHADOW_RANKED_ATTEMPTS, SHADOW_RANKED_HANDS, NOTICES, NOTICE_POPUP,
        FIRST_LOGIN_ALIAS, CHANGE_DISPLAY_NAME, STARTING_LEVEL,
        ONLINE_CONNECT, REFERENCE, SCORE_BREAKDOWN, AWAY, HINT_BUTTON,
        TUTORIAL_LESSON, TUTORIAL_COACH, TUTORIAL_QUIZ,
    )
}
