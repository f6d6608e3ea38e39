/*
 * Parses a leaderboard JSON body with libGDX's JsonReader into a LeaderboardPage, reading each
 * element of rows into a LeaderboardRow and the optional self object into a LeaderboardSelf.
 * Missing required fields throw IllegalArgumentException, which LeaderboardApi catches and returns
 * as a failed Result.
 */
package valtaren.zungjunggame.net

import com.badlogic.gdx.utils.JsonReader
import com.badlogic.gdx.utils.JsonValue

object LeaderboardJson {

  fun parsePage(body: String): LeaderboardPage {
    val root =
        JsonReader().parse(body)
            ?: throw IllegalArgumentException("empty leaderboard response")
    val rowsVal = root.get("rows") ?: throw IllegalArgumentException("missing rows")
    val rows = ArrayList<LeaderboardRow>()
    // A rows key holding JSON null gives an empty list, while a missing rows key throws above.
    if (!rowsVal.isNull) {
      var c: JsonValue? = rowsVal.child
      while (c != null) {
        rows.add(parseRow(c))
        c = c.next
      }
    }
    return LeaderboardPage(
        generation = longField(root, "generation"),
        replaced = root.getBoolean("replaced", false),
        total = intField(root, "total"),
        offset = intField(root, "offset"),
        limit = intField(root, "limit"),
        rows = rows,
        self = parseSelf(root.get("self")),
    )
  }

  internal fun parseRow(value: JsonValue): LeaderboardRow =
      LeaderboardRow(
          place = intField(value, "place"),
          displayName =
              value.getString("display_name") ?: throw IllegalArgumentException("missing row.display_name"),
          historyId =
              value.getString("history_id") ?: throw IllegalArgumentException("missing row.history_id"),
          rating = intField(value, "rating"),
          liveGames = intField(value, "live_games"),
          shadowRankedGames = intField(value, "shadow_ranked_games"),
      )

  private fun parseSelf(v: JsonValue?): LeaderboardSelf? {
    // A missing or JSON-null self gives no self entry instead of throwing.
    if (v == null || v.isNull) return null
    return LeaderboardSelf(offset = intField(v, "offset"), place = intField(v, "place"))
  }

  /**
   * Only presence is checked here; converting the value is left to asInt.
   */
  private fun intField(v: JsonValue, name: String): Int =
      (v.get(name) ?: throw IllegalArgumentException("missing $name")).asInt()

  private fun longField(v: JsonValue, name: String): Long =
      (v.get(name) ?: throw IllegalArgumentException("missing $name")).asLong()
}
