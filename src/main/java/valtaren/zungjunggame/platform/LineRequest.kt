package valtaren.zungjunggame.platform

/** One single-line prompt request. */
data class LineRequest(
    val title: String,
    val text: String,
    val hint: String = "",
    val selectAll: Boolean = false,
    val maxLength: Int = Int.MAX_VALUE,
    val acceptEdit: ((String, String) -> Boolean)? = null
)
