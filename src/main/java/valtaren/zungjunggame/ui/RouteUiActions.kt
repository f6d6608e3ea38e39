/*
 * Packs an encoded route UI value into a write action's payload, and reads it back.
 */
package valtaren.zungjunggame.ui

object RouteUiActions {
    const val WRITE = "routeUi.write"
    const val KEY_VALUE = "value"

    fun <T> write(codec: RouteStateCodec<T>, value: T): ComponentAction =
        ComponentAction(WRITE, mapOf(KEY_VALUE to RouteUiValue(codec.type, codec.encode(value))))

    fun scroll(offset: Float): ComponentAction = write(RouteScrollCodec, offset)

    /**
     * Null when the payload lacks the entry or holds another type.
     */
    fun valueOf(action: ComponentAction): RouteUiValue? = action.payload[KEY_VALUE] as? RouteUiValue
}
