package valtaren.zungjunggame.platform

/**
 * NativeOverlay 모드 전용 키보드 입력 추상.
 *
 * 플랫폼은 [factory] 로 구현을 교체할 수 있다. 기본은 [GdxOverlayTextPrompt].
 */
interface OverlayTextPrompt {
    /**
     * 입력 결과(취소 시 null)를 [onDone] 콜백으로 전달한다.
     */
    fun request(request: LineRequest, onDone: (String?) -> Unit)

    /**
     * 이 prompt 가 게임 스테이지의 키보드 입력 대신 별도 창/IME 로 입력을 받으면 true.
     */
    val replacesKeyboard: Boolean

    /**
     * 활성화된 prompt 를 정리한다. 기본 구현은 아무것도 하지 않는다.
     */
    fun dismiss() {}

    /**
     * Each create call invokes factory again and returns a new instance rather than a shared one.
     */
    companion object {
        /** 기본은 [GdxOverlayTextPrompt]. */
        var factory: () -> OverlayTextPrompt = { GdxOverlayTextPrompt() }

        /** [factory] 로 새 instance 를 만든다. */
        fun create(): OverlayTextPrompt = factory()
    }
}
