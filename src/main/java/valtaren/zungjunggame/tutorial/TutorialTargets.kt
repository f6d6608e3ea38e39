package valtaren.zungjunggame.tutorial

/**
 * Canonical tutorial target IDs.
 *
 * IDs that start with "tile." map to Mahjong tile types 0..33.
 */
object TutorialTargets {

  fun tile(type: Int): String {
    // 34 tile types, numbered 0 through 33.
    require(type in 0..33) { "tile type $type out of 0..33" }
    return "tile." + type
  }

  fun parseTile(targetId: String): Int? {
    if (!targetId.startsWith("tile.")) return null
    val n = targetId.removePrefix("tile.").toIntOrNull() ?: return null
    // Ids with a non-numeric or out-of-range suffix parse to null rather than failing.
    return n.takeIf { it in 0..33 }
  }
}
