package valtaren.zungjunggame.session.hosts

/** Итог применения новой руки к столу. */
enum class TableHandApply {
    /** Ничего не применено. */
    None,
    /** Стол сброшен. */
    Reset,
    /** Стол восстановлен. */
    Restored,
}
