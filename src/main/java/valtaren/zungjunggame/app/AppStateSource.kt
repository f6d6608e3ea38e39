/*
 * Holds every persisted state slot in one place and builds an AppState snapshot from a subset of
 * them. Slots outside the snapshot, such as the online table id, find preferences and notification
 * preferences, are exposed as properties for direct access.
 */
package valtaren.zungjunggame.app

import valtaren.zungjunggame.engine.GameConfig
import valtaren.zungjunggame.i18n.AppLocale
import valtaren.zungjunggame.net.NotificationPrefs
import valtaren.zungjunggame.persist.AuthPersistedSession
import valtaren.zungjunggame.persist.FindGamePreferences
import valtaren.zungjunggame.persist.RememberedRouteUi
import valtaren.zungjunggame.persist.SessionSnapshot
import valtaren.zungjunggame.persist.TutorialSessionSnapshot
import valtaren.zungjunggame.persist.UiPreferences
import valtaren.zungjunggame.state.StateSlot
import valtaren.zungjunggame.tutorial.TutorialProgressState
import valtaren.zungjunggame.ui.stack.StackState

class AppStateSource(
    val stack: StateSlot<StackState>,
    val session: StateSlot<SessionSnapshot>,
    val tutorialSession: StateSlot<TutorialSessionSnapshot>,
    val account: StateSlot<AuthPersistedSession>,
    val onlineTableId: StateSlot<String>,
    val game: StateSlot<GameConfig>,
    val ui: StateSlot<UiPreferences>,
    val locale: StateSlot<AppLocale>,
    val find: StateSlot<FindGamePreferences>,
    val tutorialProgress: StateSlot<TutorialProgressState>,
    val firstLoginPrompts: StateSlot<Set<String>>,
    val remembered: StateSlot<RememberedRouteUi>,
    val notificationPrefs: StateSlot<NotificationPrefs>,
) {
    /**
     * read takes the stack, game, ui and locale slots through requireValue and the session,
     * tutorial session and account slots through get. That matches the nullable AppState fields,
     * so only these last three may come back as null.
     */
    fun read(): AppState = AppState(
        stack = stack.requireValue(),
        session = session.get(),
        tutorialSession = tutorialSession.get(),
        account = account.get(),
        game = game.requireValue(),
        ui = ui.requireValue(),
        locale = locale.requireValue(),
    )
}
