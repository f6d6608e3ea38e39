package valtaren.zungjunggame.render.richtext

/** A block-level rich-text node. */
sealed interface Block {
    data class Heading(val level: Int, val spans: List<Inline>, val align: RichAlign = RichAlign.Left) : Block {
        /**
         * Only three heading levels exist, so construction fails fast with
         * IllegalArgumentException for any level outside 1..3.
         */
        init { require(level in 1..3) { "heading level must be 1..3, got $level" } }
    }
    data class Paragraph(val spans: List<Inline>, val align: RichAlign = RichAlign.Left) : Block
    data class BulletList(val items: List<List<Inline>>) : Block
    /**
     * Items are numbered upward from start, which defaults to 1.
     */
    data class NumberedList(val items: List<List<Inline>>, val start: Int = 1) : Block

    /** Table with a header row, body rows of cells, and per-column alignments. */
    data class Table(val header: List<List<Inline>>, val rows: List<List<List<Inline>>>, val aligns: List<RichAlign> = emptyList()) : Block
}
