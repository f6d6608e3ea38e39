package valtaren.zungjunggame.render.richtext

/** A document: its block list. */
data class RichDoc(val blocks: List<Block>)
