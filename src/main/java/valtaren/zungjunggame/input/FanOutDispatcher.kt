package valtaren.zungjunggame.input

/**
 * Intent fan-out to a chain of handlers, in list order.
 *
 * First consumer wins; later handlers do not see the intent.
 */
class FanOutDispatcher(handlers: List<IntentHandler>) : IntentSink {
  /**
   * The list is copied, so later changes to the caller's list do not alter dispatch order.
   */
  private val handlers = handlers.toList()

  /**
   * The consumed flag is discarded; an intent no handler takes is silently dropped.
   */
  override fun emit(intent: Intent) {
    dispatch(intent)
  }

  fun dispatch(intent: Intent): Boolean {
    for (handler in handlers) {
      if (handler.handle(intent)) return true
    }
    return false
  }
}
