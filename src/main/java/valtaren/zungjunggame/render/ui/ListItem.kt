package valtaren.zungjunggame.render.ui

/** Entry of a row list, with optional number, indent level and status tint. */
data class ListItem(
    val id: String,
    val label: String,
    val number: String? = null,
    val level: Int = 0,
    val selectable: Boolean = true,
    val statusTint: ListItemStatusTint? = null,
)
