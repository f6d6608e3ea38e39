package valtaren.zungjunggame.net

/**
 * Thrown (as the failure side of a `Result`) when the table-ticket endpoint does
 * not return 200/201. [httpStatus] is the HTTP status code.
 */
class TableTicketException(
    val httpStatus: Int,
    message: String,
) : Exception(message) {

    /** True when the status is `404` or `403`. */
    val tableGone: Boolean get() = httpStatus == 404 || httpStatus == 403
}
