/*
 * Turns a scroll offset into prefixed text and back, under the type "scroll".
 */
package valtaren.zungjunggame.ui

object RouteScrollCodec : RouteStateCodec<Float> {
    private const val PREFIX = "v1:"

    override val type: String = "scroll"
    override fun encode(value: Float): String = "$PREFIX$value"
    override fun decode(text: String): Float? {
        if (!text.startsWith(PREFIX)) return null
        val number = text.removePrefix(PREFIX).toFloatOrNull() ?: return null
        // Rejects NaN, infinities and negative offsets, so "v1:-3.0" decodes to null.
        if (!number.isFinite() || number < 0f) return null
        return number
    }
}
