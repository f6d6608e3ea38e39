package valtaren.zungjunggame.render.assets

/**
 * GPU 리소스 복구 시 [WhitePixel] 참조를 비우도록 등록합니다.
 * 다음 [WhitePixel.get] 에서 바람직하지 않은(invalid) 핸들을 재사용하지 않고 새로 만듭니다.
 */
fun registerWhitePixelRecovery() {
    // The callback only clears the reference; the texture is rebuilt lazily on the next get.
    ManagedGpuResources.registerLazyTexture(key = "whitePixel") { WhitePixel.invalidate() }
}
