package valtaren.zungjunggame.platform

/**
 * 플랫폼 IANA 시간대 제공기.
 *
 * 값 표현은 IANA 식별자("`Asia/Seoul`" 형태)로 고정한다.
 */
object PlatformTimeZone {
    /**
     * 840 minutes is 14 hours, the largest UTC offset in use; the range is -840..840.
     */
    private const val MAX_OFFSET_MINUTES = 840

    /** 기본값: 런처가 [provider] 를 다시 set 하지 않으면 null. */
    var provider: () -> String? = { null }

    /** UTC epoch ms 에서의 UTC 오프셋(분) provider. */
    var offsetProvider: (Long) -> Int? = { null }

    /**
     * 현재 IANA 시간대 식별자(예: `Asia/Seoul`), 없거나 비어 있으면 null.
     */
    fun id(): String? = try {
        // A blank or whitespace-only id becomes null, and a throwing provider also yields null.
        provider()?.trim()?.takeIf { it.isNotEmpty() }
    } catch (e: Throwable) {
        null
    }

    /** [epochMs] 에서의 UTC 오프셋(분), 없거나 허용 범위를 벗어나면 null. */
    fun offsetMinutesAt(epochMs: Long): Int? = try {
        // An offset outside ±840 is discarded as invalid; for example 900 returns null.
        offsetProvider(epochMs)?.takeIf { it in -MAX_OFFSET_MINUTES..MAX_OFFSET_MINUTES }
    } catch (e: Throwable) {
        null
    }
}
