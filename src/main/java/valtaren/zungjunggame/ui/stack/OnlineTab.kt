package valtaren.zungjunggame.ui.stack

/** The lobby's tab selection. */
enum class OnlineTab { Live, ShadowRanked }
