package valtaren.zungjunggame.render.richtext

/** Wrap / spacing inputs for [RichTextLayout]. */
data class RichTextLayoutParams(
  val maxWidth: Float,
  val paragraphGap: Float,
  val headingGapAfter: Float,
  val listItemGap: Float,
  val listIndent: Float,
  val tileAspect: Float = 0.75f,
  val tileHeightFactor: Float = 1.2f,
  val tileGapFraction: Float = 0.08f,
  val wordSpaceExtra: Float = 0f,
  val tableCellPadX: Float = 6f,
  val tableCellPadY: Float = 4f,
  val tableColumnGap: Float = 12f,
  val tableBorderWidth: Float = 1f,
  /** Base role for body text. */
  val bodyRole: TextRole = TextRole.Body,
)
