package valtaren.zungjunggame.session.online

/** Причина неудачного подключения к столу. */
enum class ConnectionFailure {
    /** Сервер недоступен. */
    Unreachable,
    /** Сессия отклонена при аутентификации. */
    Authentication,
    /** Стол недоступен. */
    TableUnavailable,
}
