package valtaren.zungjunggame.input

/**
 * Receiver of emitted [Intent]s.
 */
interface IntentSink {
    /**
     * Returns nothing, so a sink cannot report whether the intent was handled, unlike
     * IntentHandler.
     */
    fun emit(intent: Intent)
}
