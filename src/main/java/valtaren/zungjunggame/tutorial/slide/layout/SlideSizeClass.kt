package valtaren.zungjunggame.tutorial.slide.layout

/** 창 크기 버킷. */
enum class SlideSizeClass {
    /**
     * Compact slightly shrinks the maximum copy scales in diagram scenes.
     */
    Compact,
    Regular,
    Comfortable,
}
