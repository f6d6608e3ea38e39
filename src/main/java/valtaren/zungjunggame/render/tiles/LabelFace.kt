package valtaren.zungjunggame.render.tiles

/** 면 라벨 측정 */
data class LabelFace(val inkW: Float, val inkH: Float)
