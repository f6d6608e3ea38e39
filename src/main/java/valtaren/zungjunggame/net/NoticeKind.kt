package valtaren.zungjunggame.net

/**
 * Kind of a notice, mapped from the wire `kind` string
 * (see [NoticeJson.parseKind]).
 */
enum class NoticeKind {
    /**
     * First entry and also the fallback for any unrecognised wire kind.
     */
    LaterPlay,
    Digest,
    Admin,
}
