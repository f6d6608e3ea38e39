package valtaren.zungjunggame.render.richtext

/** Visual line role — controls font size and vertical line budget. */
enum class TextRole { Body, Small, H1, H2, H3 }
