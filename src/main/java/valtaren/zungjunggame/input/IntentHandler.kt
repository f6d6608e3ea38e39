package valtaren.zungjunggame.input

/**
 * One handler for an [Intent].
 */
interface IntentHandler {
    /** Returns `true` if [intent] was handled. */
    fun handle(intent: Intent): Boolean
}
