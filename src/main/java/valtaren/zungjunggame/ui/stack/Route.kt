/*
 * Defines the routes stacked in the UI as six sealed variants. Each one builds its RouteKey from a
 * kind prefix plus its id, and the key ignores args. Reference is the exception: it carries only
 * the StackState to return to, and every Reference shares the key "reference". Tooltip and
 * Reference keep the default empty args.
 */
package valtaren.zungjunggame.ui.stack

/**
 * UI 스택에 쌓이는 route 입니다.
 *
 * key는 route 종류와 id로 만들어지며, 같은 종류에서 id가 같으면 같은 key가 만들어집니다.
 */
sealed interface Route {
    val key: RouteKey
    val args: Map<String, String> get() = emptyMap()

    data class Screen(
        val id: String,
        override val args: Map<String, String> = emptyMap(),
    ) : Route {
        // Args don't affect the key: Screen("a", mapOf("x" to "1")) and Screen("a") both give
        // "screen:a".
        override val key: RouteKey get() = RouteKey("screen:$id")
    }

    data class Layer(
        val id: String,
        override val args: Map<String, String> = emptyMap(),
        val policy: LayerPolicy? = null,
    ) : Route {
        override val key: RouteKey get() = RouteKey("layer:$id")
    }

    data class Modal(
        val id: String,
        override val args: Map<String, String> = emptyMap(),
    ) : Route {
        override val key: RouteKey get() = RouteKey("modal:$id")
    }

    data class Overlay(
        val id: String,
        override val args: Map<String, String> = emptyMap(),
    ) : Route {
        override val key: RouteKey get() = RouteKey("overlay:$id")
    }

    data class Reference(
        val returnTo: StackState,
    ) : Route {
        override val key: RouteKey get() = RouteKey("reference")
    }

    data class Tooltip(
        val id: String,
    ) : Route {
        override val key: RouteKey get() = RouteKey("tooltip:$id")
    }
}
