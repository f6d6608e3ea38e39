package valtaren.zungjunggame.session.online

/** Участник окна заявок: место за столом и вид его заявки. */
data class ClaimBidder(
    val seat: Int,
    val kind: String,
)
