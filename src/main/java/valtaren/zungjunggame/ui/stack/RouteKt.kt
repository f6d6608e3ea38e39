/*
 * Gives each route's id for toEntryState; Reference has none and yields null.
 */
@file:JvmName("RouteKt")

package valtaren.zungjunggame.ui.stack

internal val Route.idOrNull: String?
    get() = when (this) {
        is Route.Screen -> id
        is Route.Layer -> id
        is Route.Modal -> id
        is Route.Overlay -> id
        is Route.Reference -> null
        is Route.Tooltip -> id
    }
