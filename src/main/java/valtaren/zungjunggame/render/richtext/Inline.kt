package valtaren.zungjunggame.render.richtext

/**
 * An inline piece inside a [Block].
 */
sealed interface Inline {
    /** Styled text, optionally linked. */
    data class Text(val text: String, val style: TextStyle = TextStyle.Plain, val linkHref: String? = null) : Inline

    /**
     * A run of tile ids.
     */
    data class TileRun(val tiles: IntArray) : Inline {
        /**
         * Arrays compare by identity, so equality and hashing are overridden to compare tile
         * contents; without this two equal runs would differ.
         */
        override fun equals(other: Any?): Boolean = this === other || (other is TileRun && tiles.contentEquals(other.tiles))
        override fun hashCode(): Int = tiles.contentHashCode()
        override fun toString(): String = "TileRun(${tiles.joinToString()})"
    }

    /** A forced line break. */
    data object LineBreak : Inline
}
