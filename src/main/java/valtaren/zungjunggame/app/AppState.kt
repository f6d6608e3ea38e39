package valtaren.zungjunggame.app

import valtaren.zungjunggame.engine.GameConfig
import valtaren.zungjunggame.i18n.AppLocale
import valtaren.zungjunggame.persist.AuthPersistedSession
import valtaren.zungjunggame.persist.SessionSnapshot
import valtaren.zungjunggame.persist.TutorialSessionSnapshot
import valtaren.zungjunggame.persist.UiPreferences
import valtaren.zungjunggame.ui.stack.StackState

/**
 * Point-in-time view of the persistence slots, read together by [AppStateSource.read].
 */
data class AppState(
    val stack: StackState,
    val session: SessionSnapshot?,
    val tutorialSession: TutorialSessionSnapshot?,
    val account: AuthPersistedSession?,
    val game: GameConfig,
    val ui: UiPreferences,
    val locale: AppLocale,
)
