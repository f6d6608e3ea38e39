/*
 * Plain value grouping a ticket string with a table id and seat number.
 */
package valtaren.zungjunggame.net

data class TableTicket(
    val ticket: String,
    val tableId: String,
    val seat: Int,
)
