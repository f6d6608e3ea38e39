/*
 * Reacts to joining and leaving an online table. Both calls switch the surfaces and stop the
 * background hint search, joining also bumps the shared apply counter, and leaving refreshes the
 * account surfaces. The presenter and controller are read from holders at call time and throw
 * UninitializedPropertyAccessException if still empty.
 */
package valtaren.zungjunggame.app

import valtaren.zungjunggame.features.board.FreePlayPresenter
import valtaren.zungjunggame.online.AccountController
import valtaren.zungjunggame.online.OnlineTablePort
import valtaren.zungjunggame.ui.stack.OnlineTab
import kotlin.jvm.internal.Ref

/**
 * Вход за онлайн-стол и выход из-за него: переключение поверхностей
 * (см. [OnlineTableSurfaces]), счётчик применений стола и остановка фоновой
 * подсказки (см. [FreePlayPresenter.stopMcHintSearch]).
 */
private class OnlineTablePortImpl(
    private val onlineTableSurfaces: OnlineTableSurfaces,
    private val onlineTableApplySeq: Ref.LongRef,
    private val freePlayPresenter: Ref.ObjectRef<FreePlayPresenter>,
    private val accountController: Ref.ObjectRef<AccountController>,
) : OnlineTablePort {
    override fun tableJoined(origin: OnlineTab) {
        onlineTableSurfaces.tableJoined(origin)
        // The counter is shared through its holder, so each join changes the apply key the table
        // sees, even on a rejoin.
        onlineTableApplySeq.element++
        (freePlayPresenter.element
            ?: throw UninitializedPropertyAccessException("lateinit property freePlayPresenter has not been initialized"))
            .stopMcHintSearch()
    }

    /**
     * Leaving a table does not change the counter.
     */
    override fun tableExited() {
        onlineTableSurfaces.tableExited()
        (freePlayPresenter.element
            ?: throw UninitializedPropertyAccessException("lateinit property freePlayPresenter has not been initialized"))
            .stopMcHintSearch()
        // Освежить отрисовку данных аккаунта после выхода из-за стола.
        (accountController.element
            ?: throw UninitializedPropertyAccessException("lateinit property accountController has not been initialized"))
            .refreshAccountSurfaces()
    }
}
