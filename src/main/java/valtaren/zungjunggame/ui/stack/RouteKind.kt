/*
 * Lists one kind per Route variant, mapped in toEntryState.
 */
package valtaren.zungjunggame.ui.stack

enum class RouteKind {
    Screen,
    Layer,
    Modal,
    Overlay,
    Reference,
    Tooltip,
}
