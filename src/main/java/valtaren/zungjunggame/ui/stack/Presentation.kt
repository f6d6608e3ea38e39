package valtaren.zungjunggame.ui.stack

/** How a layer is shown in place: cover what is beneath, or let it show below. */
enum class Presentation { Opaque, Below }
