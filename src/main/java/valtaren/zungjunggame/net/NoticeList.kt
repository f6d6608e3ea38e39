package valtaren.zungjunggame.net

/**
 * The whole `notices` array of one notice list response
 */
data class NoticeList(val notices: List<NoticeEntry>)
