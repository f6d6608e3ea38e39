package valtaren.zungjunggame.tutorial.slide.layout

/** 슬라이드 화면 방향. */
enum class SlideOrientation { Portrait, Landscape }
