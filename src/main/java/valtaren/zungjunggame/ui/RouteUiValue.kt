package valtaren.zungjunggame.ui

/** A typed UI-state value. */
data class RouteUiValue(val type: String, val text: String)
