package valtaren.zungjunggame.ui.stack

/**
 * Wraps the key string with a distinct type, so a plain string can't be passed where a key is
 * expected.
 */
@JvmInline
/**
 * route 안정 식별자의 타입 래퍼입니다.
 */
value class RouteKey(
    val value: String,
)
