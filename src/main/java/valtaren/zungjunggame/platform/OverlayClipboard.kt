package valtaren.zungjunggame.platform

/**
 * NativeOverlay 모드 전용 클립보드 추상.
 *
 * 플랫폼은 [factory] 로 구현을 교체할 수 있다. 기본은 [GdxOverlayClipboard].
 */
interface OverlayClipboard {
    /** [text] 를 OS 클립보드에 저장한다. */
    fun copy(text: String)

    /**
     * OS 클립보드의 텍스트를 읽어 [onDone] 콜백으로 전달한다.
     */
    fun paste(onDone: (String?) -> Unit)

    /**
     * factory is a plain mutable var, so a platform must replace it before the first create call
     * to take effect.
     */
    companion object {
        /** 기본은 [GdxOverlayClipboard]. */
        var factory: () -> OverlayClipboard = { GdxOverlayClipboard() }

        /** [factory] 로 인스턴스를 만든다. */
        fun create(): OverlayClipboard = factory()
    }
}
