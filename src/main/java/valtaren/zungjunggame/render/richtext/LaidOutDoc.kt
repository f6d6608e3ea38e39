package valtaren.zungjunggame.render.richtext

/** A laid-out document: its content [width]/[height] and the draw list. */
data class LaidOutDoc(val width: Float, val height: Float, val ops: List<DrawOp>)
