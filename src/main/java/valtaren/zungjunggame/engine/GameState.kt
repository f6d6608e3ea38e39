/*
 * Holds the whole mutable state of one four-seat mahjong hand, with 136 tiles of 34 kinds, and
 * moves it forward one decision at a time. Factory functions deal a hand from a shuffled or given
 * wall, or load one from a GameStateLayout after validating it. Callers alternate enumerateChoices
 * with applyChoice or applyChoiceWithUndo. ActOnHand turns offer hu, kong, Keep or discard
 * choices, and a discard or promoted kong switches to ReactToDiscard. There each other seat
 * answers in turn, and resolveReactions settles the outcome. Hand changes bump a per-seat revision
 * that keys the hu score caches, and undoable choices log the cells they change and snapshot
 * scalars so undoChoice can restore the prior state.
 */
package valtaren.zungjunggame.engine

import kotlin.math.max
import kotlin.random.Random

class GameState {
  /**
   * Tile kinds 0..33 in draw order; drawWallTileToPlayer reads index 122 - liveWallSize, so draws
   * advance from wall[0].
   */
  val wall = IntArray(136)
  /**
   * Tiles still drawable: set to 122 before the deal, 69 once the 53 opening tiles are dealt, and
   * 0 when the live wall is exhausted.
   */
  var liveWallSize: Int = 0
  val players = Array(4) { PlayerState() }
  /**
   * Per seat, the number of copies of each kind that seat has not yet seen. Each count starts at
   * 4. It drops when the seat draws that tile and when another seat exposes it.
   */
  val unknownTileCountsByPlayer: Array<IntArray> = Array(4) { IntArray(34) }
  /**
   * Bumped on every change to a seat's hand; both hu caches compare against it to detect stale
   * entries.
   */
  val handRevisions = IntArray(4)
  /**
   * One cached self-draw hu score per seat, reused while the hand revision and the scoring-related
   * scalars stay unchanged.
   */
  private val selfDrawHuCache = Array(4) { HuScoreCacheEntry() }
  /**
   * Same idea for hu on a discarded or promoted tile; these entries are also keyed by that tile.
   */
  private val discardReactionHuCache = Array(4) { HuScoreCacheEntry() }
  /**
   * Each seat's river. A discard is appended only after all reactors pass, so a claimed or robbed
   * tile never lands here.
   */
  val discards: Array<ArrayList<Int>> = Array(4) { ArrayList(32) }
  /**
   * Answers collected in the current ReactToDiscard round, one slot per seat. hasPendingReaction
   * marks filled slots and pendingReactionCount counts them.
   */
  val pendingReactions: Array<Choice> = Array(4) { Choice.pass() }
  val hasPendingReaction = BooleanArray(4)
  /**
   * Kinds whose concealed four-of-a-kind the acting seat chose to Keep this turn. Cleared on
   * discard and on a concealed kong, so the offer returns on a later turn.
   */
  val declinedConcealedKong =
      BooleanArray(34)

  var lastDiscarder: Int = -1
  var lastDiscarded: Int = -1
  /**
   * The two draw fields describe the most recent wall draw; a discard or promotion resets both to
   * -1.
   */
  var lastDrawnTile: Int = -1
  var lastDrawnPlayer: Int = -1
  /**
   * Seat that drew the final live tile, or -1 until the live wall runs out.
   */
  var seabedPlayer: Int = -1
    internal set
  /** Set when the hand is over, either by a win or by an exhausted wall. */
  var handEnded: Boolean = false
    internal set
  var eastSeat: Int = 0
  var currentPlayer: Int = 0
  var decisionType: DecisionType = DecisionType.ActOnHand
  var pendingReactionCount: Int = 0
  var handScore: Int = 0
  /** Winning seat while [handScore] > 0; -1 otherwise. */
  var winnerSeat: Int = -1
    internal set
  /** Discarder seat for a 点炮 win (ReactToDiscard); -1 for self-draw. */
  var winSource: Int = -1
    internal set
  var allowChickenHands: Boolean = false
  /** True for the draw immediately after a 杠 declaration. */
  var lastDrawWasKongSupplement: Boolean = false
  /** True while 抢杠胡 reactions are pending after a promoted kong. */
  var kongRobWindow: Boolean = false

  fun copy(): GameState {
    val out = GameState()
    out.copyFrom(this)
    return out
  }

  /**
   * Overwrites this state from source: wall, player states, unknown counts, rivers and scalars are
   * copied. The hu caches are invalidated rather than copied, so the first score query afterwards
   * recomputes.
   */
  fun copyFrom(source: GameState) {
    System.arraycopy(source.wall, 0, wall, 0, wall.size)
    liveWallSize = source.liveWallSize
    for (player in 0 until 4) {
      players[player].copyFrom(source.players[player])
      System.arraycopy(
          source.unknownTileCountsByPlayer[player],
          0,
          unknownTileCountsByPlayer[player],
          0,
          34)
      handRevisions[player] = source.handRevisions[player]
      discards[player].clear()
      discards[player].addAll(source.discards[player])
      selfDrawHuCache[player].valid = false
      discardReactionHuCache[player].valid = false
    }
    lastDiscarder = source.lastDiscarder
    lastDiscarded = source.lastDiscarded
    lastDrawnTile = source.lastDrawnTile
    lastDrawnPlayer = source.lastDrawnPlayer
    seabedPlayer = source.seabedPlayer
    handEnded = source.handEnded
    eastSeat = source.eastSeat
    currentPlayer = source.currentPlayer
    decisionType = source.decisionType
    handScore = source.handScore
    winnerSeat = source.winnerSeat
    winSource = source.winSource
    allowChickenHands = source.allowChickenHands
    for (s in 0 until 4) {
      pendingReactions[s] = source.pendingReactions[s]
      hasPendingReaction[s] = source.hasPendingReaction[s]
    }
    pendingReactionCount = source.pendingReactionCount
    System.arraycopy(source.declinedConcealedKong, 0, declinedConcealedKong, 0, 34)
    lastDrawWasKongSupplement = source.lastDrawWasKongSupplement
    kongRobWindow = source.kongRobWindow
  }

  fun clearDeclinedConcealedKongs() {
    declinedConcealedKong.fill(false)
  }

  fun seatWindTile(player: Int): Int = SeatWinds.tileForPlayer(player, eastSeat)

  private fun clearPendingReactions() {
    for (s in 0 until 4) {
      pendingReactions[s] = Choice.pass()
      hasPendingReaction[s] = false
    }
    pendingReactionCount = 0
  }

  /**
   * Logs the pre-change value of one array cell into undo, at most once per cell per choice. A
   * repeat for the same kind, player and index is ignored, so the first value, the one from before
   * the choice, survives the reverse replay. Does nothing when undo is null, which is the
   * applyChoice path.
   */
  private fun recordCellChange(
      undo: GameStateUndo?,
      arrayKind: GameStateArrayKind,
      player: Int,
      index: Int,
      oldValue: Int
  ) {
    if (undo == null) return
    for (i in 0 until undo.cellChangeCount) {
      val h = undo.cellChanges[i]
      if (h.arrayKind == arrayKind && h.player == player && h.index == index) return
    }
    // The log holds at most 16 cells; a choice that touches more fails here instead of silently
    // losing history.
    check(undo.cellChangeCount < 16)
    val slot = undo.cellChanges[undo.cellChangeCount]
    slot.arrayKind = arrayKind
    slot.player = player
    slot.index = index
    slot.oldValue = oldValue
    undo.cellChangeCount++
  }

  /** [kind] 0 logs a chow (value = chow index), any other kind a pung/kong (value = tile). */
  private fun appendMeldExposure(
      undo: GameStateUndo?,
      player: Int,
      kind: Int,
      value: Int,
      claimTile: Int = -1,
      from: Int = -1,
      setState: Int = 0,
  ) {
    // Logs the meld slot about to be filled, plus the chow or pung/kong cell it changes, before
    // PlayerState writes them, so undo can restore all of them; a fifth meld fails the check.
    val ps = players[player]
    check(ps.meldCount < 4) { "meld log full for player $player" }
    val m = ps.meldCount
    recordCellChange(undo, GameStateArrayKind.MeldCount, player, 0, m)
    recordCellChange(undo, GameStateArrayKind.MeldKind, player, m, ps.meldKind[m])
    recordCellChange(undo, GameStateArrayKind.MeldValue, player, m, ps.meldValue[m])
    recordCellChange(undo, GameStateArrayKind.MeldClaimTile, player, m, ps.meldClaimTile[m])
    recordCellChange(undo, GameStateArrayKind.MeldFrom, player, m, ps.meldFrom[m])
    if (kind == 0) {
      recordCellChange(undo, GameStateArrayKind.OpenChows, player, value, ps.openChows[value])
    } else {
      recordCellChange(undo, GameStateArrayKind.PungsKongs, player, value, ps.pungsKongs[value])
    }
    ps.recordMeldExposure(kind, value, claimTile, from, setState)
  }

  /**
   * Every hand change goes through here, so both hu caches for that seat miss on the next lookup.
   */
  private fun markPlayerHandChanged(player: Int) {
    check(player in 0..3)
    handRevisions[player]++
    selfDrawHuCache[player].valid = false
    discardReactionHuCache[player].valid = false
  }

  /**
   * Returns player's self-draw hu score, or -1 when the hand does not score above zero. A cached
   * entry is reused only if its hand revision matches and so do the wall size, discarder, drawer,
   * seabed seat, decision type and both kong flags. Otherwise Scoring computes the score afresh
   * and the entry is refilled.
   */
  internal fun selfDrawHuScoreOrNegativeForPlayer(player: Int): Int {
    check(player in 0..3)
    val cache = selfDrawHuCache[player]
    if (cache.valid &&
        cache.handRevision == handRevisions[player] &&
        cache.liveWallSize == liveWallSize &&
        cache.lastDiscarder == lastDiscarder &&
        cache.lastDrawnPlayer == lastDrawnPlayer &&
        cache.seabedPlayer == seabedPlayer &&
        cache.decisionType == decisionType &&
        cache.lastDrawWasKongSupplement == lastDrawWasKongSupplement &&
        cache.kongRobWindow == kongRobWindow) {
      return cache.score
    }
    val score =
        Scoring.computeHandScoreDetails(this, player, false)
            .totalScore
    cache.valid = true
    cache.handRevision = handRevisions[player]
    // The self-draw key does not use the tile field.
    cache.tile = -1
    cache.liveWallSize = liveWallSize
    cache.lastDiscarder = lastDiscarder
    cache.lastDrawnPlayer = lastDrawnPlayer
    cache.seabedPlayer = seabedPlayer
    cache.decisionType = decisionType
    cache.lastDrawWasKongSupplement = lastDrawWasKongSupplement
    cache.kongRobWindow = kongRobWindow
    // Zero and negative scores collapse to -1, so callers only need to test for a positive result.
    cache.score = if (score > 0) score else -1
    return cache.score
  }

  /**
   * Every seat starts unaware of all four copies of each kind; the deal then subtracts the seat's
   * own 13 or 14 tiles through addConcealedTile.
   */
  private fun initializeUnknownTileCounts() {
    for (player in 0 until 4) {
      val counts = unknownTileCountsByPlayer[player]
      counts.fill(4)
    }
  }

  /**
   * Puts one tile into player's concealed hand, logging the concealed count and the player's own
   * unknown count before changing them. Other seats' unknown counts stay as they are, since the
   * drawn tile is hidden from them.
   */
  private fun addConcealedTile(
      player: Int,
      tile: Int,
      undo: GameStateUndo?
  ) {
    check(player in 0..3)
    check(tile in 0..33)
    recordCellChange(undo, GameStateArrayKind.Concealed, player, tile, players[player].concealed[tile])
    setConcealedTileCount(player, tile, players[player].concealed[tile] + 1)
    recordCellChange(undo, GameStateArrayKind.UnknownTileCounts, player, tile, unknownTileCountsByPlayer[player][tile])
    unknownTileCountsByPlayer[player][tile]--
    markPlayerHandChanged(player)
  }

  /**
   * Single write path for concealed counts, so PlayerState hears of each change through
   * onConcealedCountChanged before the array is updated; an unchanged count is skipped entirely.
   */
  private fun setConcealedTileCount(player: Int, tile: Int, newCount: Int) {
    check(player in 0..3)
    check(tile in 0..33)
    check(newCount >= 0)
    val oldCount = players[player].concealed[tile]
    if (oldCount == newCount) return
    players[player].onConcealedCountChanged(tile, oldCount, newCount)
    players[player].concealed[tile] = newCount
  }

  private fun drawWallTileToPlayer(player: Int, undo: GameStateUndo? = null) {
    check(liveWallSize > 0)
    // Tiles are drawn from the front; the last 14 wall tiles are never drawn.
    val drawIndex = 122 - liveWallSize
    // Example: with 122 live tiles the draw reads wall[0]; with 1 left it reads wall[121].
    val tile = wall[drawIndex]
    addConcealedTile(player, tile, undo)
    liveWallSize--
    lastDrawnTile = tile
    lastDrawnPlayer = player
    // The seat whose draw empties the live wall becomes the seabed player.
    if (liveWallSize == 0) {
      seabedPlayer = player
    }
  }

  /**
   * Lowers the unknown count of tile by count for every seat except currentPlayer, whose own tiles
   * are the ones being shown. For this reason each caller sets currentPlayer to the exposing seat
   * before calling.
   */
  private fun onTileRevealedToAllPlayers(
      tile: Int,
      count: Int = 1,
      undo: GameStateUndo? = null
  ) {
    check(tile in 0..33)
    if (count <= 0) return
    for (player in 0 until 4) {
      if (player == currentPlayer) continue
      recordCellChange(undo, GameStateArrayKind.UnknownTileCounts, player, tile, unknownTileCountsByPlayer[player][tile])
      // Floored at zero so overlapping reveals cannot drive a count negative.
      unknownTileCountsByPlayer[player][tile] =
          max(0, unknownTileCountsByPlayer[player][tile] - count)
    }
  }

  /**
   * Loads a layout into this state in place, without validating it (fromLayout validates first).
   * Player arrays are copied field by field, and the active concealed tile count is reset before
   * ensureActiveConcealedTiles is called. Winner and win source are derived, not copied: a
   * positive handScore names currentPlayer the winner, and a win during ReactToDiscard names
   * lastDiscarder as the source.
   */
  fun hydrateFrom(layout: GameStateLayout) {
    System.arraycopy(layout.wall, 0, wall, 0, wall.size)
    liveWallSize = layout.liveWallSize
    for (p in 0 until 4) {
      val source = layout.players[p]
      val target = players[p]
      System.arraycopy(source.concealed, 0, target.concealed, 0, 34)
      System.arraycopy(source.openChows, 0, target.openChows, 0, 21)
      System.arraycopy(source.pungsKongs, 0, target.pungsKongs, 0, 34)
      System.arraycopy(source.pungKongCalledFrom, 0, target.pungKongCalledFrom, 0, 34)
      target.meldCount = source.meldCount
      System.arraycopy(source.meldKind, 0, target.meldKind, 0, 4)
      System.arraycopy(source.meldValue, 0, target.meldValue, 0, 4)
      System.arraycopy(source.meldClaimTile, 0, target.meldClaimTile, 0, 4)
      System.arraycopy(source.meldFrom, 0, target.meldFrom, 0, 4)
      target.activeConcealedTileCount = -1
      target.ensureActiveConcealedTiles()
      System.arraycopy(
          layout.unknownTileCountsByPlayer[p],
          0,
          unknownTileCountsByPlayer[p],
          0,
          34)
      handRevisions[p] = layout.handRevisions[p]
      discards[p].clear()
      discards[p].addAll(layout.discards[p])
      selfDrawHuCache[p].valid = false
      discardReactionHuCache[p].valid = false
    }
    lastDiscarder = layout.lastDiscarder
    lastDiscarded = layout.lastDiscarded
    lastDrawnTile = layout.lastDrawnTile
    lastDrawnPlayer = layout.lastDrawnPlayer
    seabedPlayer = layout.seabedPlayer
    handEnded = layout.handEnded
    eastSeat = layout.eastSeat
    currentPlayer = layout.currentPlayer
    decisionType = layout.decisionType
    handScore = layout.handScore
    winnerSeat = if (layout.handScore > 0) layout.currentPlayer else -1
    winSource =
        if (layout.handScore > 0 && layout.decisionType == DecisionType.ReactToDiscard) {
          layout.lastDiscarder
        } else -1
    allowChickenHands = layout.allowChickenHands
    for (s in 0 until 4) {
      pendingReactions[s] = layout.pendingReactions[s]
      hasPendingReaction[s] = layout.hasPendingReaction[s]
    }
    pendingReactionCount = layout.pendingReactionCount
    System.arraycopy(layout.declinedConcealedKong, 0, declinedConcealedKong, 0, 34)
    lastDrawWasKongSupplement = layout.lastDrawWasKongSupplement
    kongRobWindow = layout.kongRobWindow
  }

  companion object {
    private const val ENABLE_HU_SCORE_CACHE = true

    /** Sorted full tile set: four copies of each of the 34 tiles. */
    private val CANONICAL_WALL = IntArray(136) { it / 4 }

    /**
     * Builds a freshly dealt hand from an exact 136-tile wall order, which must hold four copies
     * of each kind.
     */
    fun fromWallOrder(
        wallOrder: IntArray,
        eastSeat: Int = 0,
        allowChickenHands: Boolean = false
    ): GameState {
      requireValidWallOrder(wallOrder)
      // Maps any integer to a seat 0..3, negative ones included: -1 gives 3 and 5 gives 1.
      val dealer = (eastSeat % 4 + 4) % 4
      val gs = GameState()
      gs.eastSeat = dealer
      gs.allowChickenHands = allowChickenHands
      System.arraycopy(wallOrder, 0, gs.wall, 0, 136)
      dealOpeningHand(gs, dealer)
      return gs
    }

    fun fromLayout(layout: GameStateLayout): GameState {
      requireValidLayout(layout)
      val gs = GameState()
      gs.hydrateFrom(layout)
      return gs
    }

    /**
     * Checks a layout before it is loaded and throws IllegalArgumentException naming the failing
     * field. Checks run in this order: seat and range checks, reaction bookkeeping, rules tied to
     * the decision type, then tile conservation.
     */
    fun requireValidLayout(layout: GameStateLayout) {
      require(layout.liveWallSize in 0..122) {
        "liveWallSize ${layout.liveWallSize}, expected 0..122"
      }
      require(layout.eastSeat in 0..3) {
        "eastSeat ${layout.eastSeat}"
      }
      require(layout.currentPlayer in 0..3) {
        "currentPlayer ${layout.currentPlayer}"
      }
      // At most three seats react to a discard, so any count above 3 is rejected.
      require(layout.pendingReactionCount in 0..3) {
        "pendingReactionCount ${layout.pendingReactionCount}"
      }
      var seeded = 0
      for (s in 0 until 4) {
        if (layout.hasPendingReaction[s]) seeded++
      }
      require(seeded == layout.pendingReactionCount) {
        "hasPendingReaction flags ($seeded) != pendingReactionCount ${layout.pendingReactionCount}"
      }
      when (layout.decisionType) {
        DecisionType.ReactToDiscard -> {
          require(layout.lastDiscarder in 0..3) {
            "ReactToDiscard lastDiscarder ${layout.lastDiscarder}"
          }
          require(layout.lastDiscarded in 0..33) {
            "ReactToDiscard lastDiscarded ${layout.lastDiscarded}"
          }
          require(layout.currentPlayer != layout.lastDiscarder) {
            "reactor cannot be lastDiscarder"
          }
          // A robbable promotion still shows the promoter's pung (state 1), because the kong is
          // completed only after everyone passes.
          if (layout.kongRobWindow) {
            require(layout.players[layout.lastDiscarder].pungsKongs[layout.lastDiscarded] == 1) {
              "kong rob window requires open pung of lastDiscarded on lastDiscarder"
            }
          }
        }
        DecisionType.ActOnHand -> {}
      }
      require(!layout.kongRobWindow || layout.decisionType == DecisionType.ReactToDiscard) {
        "kongRobWindow only during ReactToDiscard"
      }
      if (layout.lastDrawnTile >= 0) {
        require(layout.lastDrawnTile in 0..33) {
          "lastDrawnTile ${layout.lastDrawnTile}"
        }
        require(layout.lastDrawnPlayer in 0..3) {
          "lastDrawnPlayer ${layout.lastDrawnPlayer}"
        }
      }
      require(layout.seabedPlayer in -1..3) {
        "seabedPlayer ${layout.seabedPlayer}"
      }
      // A hand that ended without a win must have exhausted the live wall.
      if (layout.handEnded && layout.handScore <= 0) {
        require(layout.liveWallSize == 0) {
          "handEnded with liveWallSize ${layout.liveWallSize} and handScore ${layout.handScore}"
        }
      }
      // Declined kongs belong to an ActOnHand turn; a discard clears them before the reaction
      // round starts.
      for (tile in 0 until 34) {
        if (layout.declinedConcealedKong[tile]) {
          require(layout.decisionType == DecisionType.ActOnHand) {
            "declinedConcealedKong only meaningful in ActOnHand"
          }
        }
      }
      for (p in 0 until 4) {
        val ps = layout.players[p]
        for (t in 0 until 34) {
          require(ps.concealed[t] in 0..4) { "player $p concealed[$t]=${ps.concealed[t]}" }
          require(ps.pungsKongs[t] in 0..3) { "player $p pungsKongs[$t]=${ps.pungsKongs[t]}" }
        }
        for (c in 0 until 21) {
          require(ps.openChows[c] >= 0) { "player $p openChows[$c]=${ps.openChows[c]}" }
        }
        for (tile in layout.discards[p]) {
          require(tile in 0..33) { "player $p discard tile out of range: $tile" }
        }
      }
      requireValidLayoutMultiset(layout)
    }

    /**
     * Requires each of the 34 kinds to be accounted for exactly four times. The places counted are
     * the undrawn wall, concealed hands, melds, rivers and a tile awaiting reactions.
     */
    private fun requireValidLayoutMultiset(layout: GameStateLayout) {
      val counts = IntArray(34)
      // Indices drawIndex..135 are still in the wall; with liveWallSize 69 that is wall[53]
      // onward, 83 tiles.
      val drawIndex = 122 - layout.liveWallSize
      require(drawIndex in 0..122) {
        "drawIndex $drawIndex from liveWallSize ${layout.liveWallSize}"
      }
      for (i in 0 until 136) {
        val t = layout.wall[i]
        require(t in 0..33) { "wall[$i] tile out of range: $t" }
      }
      for (i in drawIndex until 136) {
        counts[layout.wall[i]]++
      }
      for (p in 0 until 4) {
        val ps = layout.players[p]
        for (t in 0 until 34) {
          counts[t] += ps.concealed[t]
          // 1 is a pung, 2 and 3 are kongs.
          when (ps.pungsKongs[t]) {
            0 -> {}
            1 -> counts[t] += 3
            2, 3 -> counts[t] += 4
            else -> error("unexpected pungsKongs value ${ps.pungsKongs[t]}")
          }
        }
        // Each nonzero pungsKongs cell must be backed by a kind-1 meld log entry, and each kind-1
        // entry by a nonzero cell; chows are counted from the log alone.
        val pungBacked = BooleanArray(34)
        for (m in 0 until ps.meldCount) {
          val value = ps.meldValue[m]
          when (ps.meldKind[m]) {
            0 -> {
              require(value in 0..20) { "player $p meldValue[$m]=$value" }
              require(ps.openChows[value] > 0) {
                "player $p meld slot $m has no open chow $value"
              }
              // Decodes chow index value into its lowest tile, using suit = value / 7 and start =
              // value % 7. Example: value 10 gives suit 1 and start 3, so tiles 12, 13 and 14.
              val suit = value / 7
              val idx = value % 7
              val low = suit * 9 + idx
              counts[low]++
              counts[low + 1]++
              counts[low + 2]++
            }
            1 -> {
              require(value in 0..33) { "player $p meldValue[$m]=$value" }
              require(ps.pungsKongs[value] != 0) {
                "player $p meld slot $m has no pungsKongs state for tile $value"
              }
              pungBacked[value] = true
            }
            else -> error("unexpected meldKind value ${ps.meldKind[m]}")
          }
        }
        for (t in 0 until 34) {
          if (ps.pungsKongs[t] != 0) {
            require(pungBacked[t]) {
              "player $p pungsKongs[$t]=${ps.pungsKongs[t]} has no meld log slot"
            }
          }
        }
        for (t in layout.discards[p]) {
          counts[t]++
        }
      }
      // During ReactToDiscard the posed tile sits in no hand and no river yet (a promoted tile has
      // left the hand while the pung still counts three), so it is added here.
      if (layout.decisionType == DecisionType.ReactToDiscard &&
          layout.lastDiscarded in 0..33) {
        counts[layout.lastDiscarded]++
      }
      for (t in 0 until 34) {
        require(counts[t] == 4) {
          "layout tile $t count ${counts[t]}, expected 4"
        }
      }
    }

    /**
     * Deals a random hand by copying the sorted wall, shuffling it with rng and passing it to
     * fromWallOrder; a seeded Random therefore reproduces the same deal.
     */
    fun generateRandom(
        rng: Random = Random(System.nanoTime()),
        eastSeat: Int = 0,
        allowChickenHands: Boolean = false
    ): GameState {
      val wall = IntArray(136)
      System.arraycopy(CANONICAL_WALL, 0, wall, 0, 136)
      // Fisher-Yates shuffle.
      for (i in 135 downTo 1) {
        // j ranges over 0..i, including i itself, which a uniform shuffle needs.
        val j = rng.nextInt(i + 1)
        val tmp = wall[i]
        wall[i] = wall[j]
        wall[j] = tmp
      }
      return fromWallOrder(wall, eastSeat, allowChickenHands)
    }

    /**
     * Clears a new state, then deals 13 tiles to each seat in order 0..3 and a 14th to the dealer.
     * That takes 53 tiles and leaves 69 live. The draw bookkeeping the deal wrote is then wiped,
     * so the dealer's first turn sees no prior draw or discard.
     */
    private fun dealOpeningHand(gs: GameState, dealer: Int) {
      for (p in gs.players) {
        p.clear()
      }
      for (p in 0 until 4) {
        gs.discards[p].clear()
      }
      gs.initializeUnknownTileCounts()
      gs.liveWallSize = 122
      for (player in 0 until 4) {
        for (i in 0 until 13) {
          gs.drawWallTileToPlayer(player)
        }
      }
      // The dealer starts with a fourteenth tile.
      gs.drawWallTileToPlayer(dealer)
      // With lastDiscarder at -1, canDeclareSelfDrawHu accepts the dealer's opening 14 tiles as a
      // self-drawn hand.
      gs.lastDiscarder = -1
      gs.lastDiscarded = -1
      gs.lastDrawnTile = -1
      gs.lastDrawnPlayer = -1
      gs.seabedPlayer = -1
      gs.handEnded = false
      gs.currentPlayer = dealer
      gs.decisionType = DecisionType.ActOnHand
      gs.clearPendingReactions()
      gs.clearDeclinedConcealedKongs()
      gs.lastDrawWasKongSupplement = false
      gs.kongRobWindow = false
      gs.handScore = 0
      gs.winnerSeat = -1
      gs.winSource = -1
      for (player in gs.players) {
        player.ensureActiveConcealedTiles()
      }
    }

    private fun requireValidWallOrder(wallOrder: IntArray) {
      require(wallOrder.size == 136) { "wallOrder size ${wallOrder.size}, expected 136" }
      val counts = IntArray(34)
      for (tile in wallOrder) {
        require(tile in 0..33) { "wallOrder tile out of range: $tile" }
        counts[tile]++
      }
      for (t in 0 until 34) {
        require(counts[t] == 4) { "wallOrder tile $t count ${counts[t]}, expected 4" }
      }
    }

    /**
     * Kinds a reaction outside the kong rob window may carry; Discard, Keep and the two kong
     * declarations belong to turns.
     */
    private fun isReactionChoiceKind(kind: ChoiceKind): Boolean =
        kind == ChoiceKind.Pass ||
            kind == ChoiceKind.Chow ||
            kind == ChoiceKind.Pung ||
            kind == ChoiceKind.Kong ||
            kind == ChoiceKind.Hu
  }

  /**
   * Hu score for the seat currently asked to react, on the tile awaiting reactions.
   */
  fun discardReactionHuScoreOrNegative(): Int {
    check(currentPlayer in 0..3)
    return discardReactionHuScoreOrNegativeForPlayer(currentPlayer, lastDiscarded)
  }

  /**
   * Works like the self-draw cache but is also keyed by the tile and ignores lastDrawnPlayer.
   * Returns -1 for a tile outside 0..33 or for a score of zero or less.
   */
  internal fun discardReactionHuScoreOrNegativeForPlayer(player: Int, discardedTile: Int): Int {
    check(player in 0..3)
    if (discardedTile !in 0..33) return -1
    val cache = discardReactionHuCache[player]
    if (cache.valid &&
        cache.handRevision == handRevisions[player] &&
        cache.tile == discardedTile &&
        cache.liveWallSize == liveWallSize &&
        cache.lastDiscarder == lastDiscarder &&
        cache.seabedPlayer == seabedPlayer &&
        cache.decisionType == decisionType &&
        cache.lastDrawWasKongSupplement == lastDrawWasKongSupplement &&
        cache.kongRobWindow == kongRobWindow) {
      return cache.score
    }
    val score =
        Scoring.computeHandScoreDetails(this, player, true)
            .totalScore
    cache.valid = true
    cache.handRevision = handRevisions[player]
    cache.tile = discardedTile
    cache.liveWallSize = liveWallSize
    cache.lastDiscarder = lastDiscarder
    cache.seabedPlayer = seabedPlayer
    cache.decisionType = decisionType
    cache.lastDrawWasKongSupplement = lastDrawWasKongSupplement
    cache.kongRobWindow = kongRobWindow
    cache.score = if (score > 0) score else -1
    return cache.score
  }

  /**
   * Returns the lowest kind with all four copies concealed that the seat has not declined this
   * turn, or -1. Nothing is returned off turn or with an empty live wall, since a kong needs a
   * supplement draw.
   */
  fun nextPendingConcealedKongTile(actingSeat: Int = currentPlayer): Int {
    if (decisionType != DecisionType.ActOnHand) return -1
    if (liveWallSize <= 0) return -1
    val ps = players[actingSeat]
    for (tile in 0 until 34) {
      if (ps.concealed[tile] == 4 && !declinedConcealedKong[tile]) {
        return tile
      }
    }
    return -1
  }

  /**
   * Lists the acting seat's options. A possible hu comes first. If a concealed four-of-a-kind is
   * pending, only its kong and Keep follow, so discards appear only after every such set has been
   * kept or declared.
   */
  fun enumerateHandActions(actingSeat: Int, out: ChoiceList = ChoiceList()): ChoiceList {
    out.clear()
    if (canDeclareSelfDrawHu(actingSeat)) {
      val score = selfDrawHuScoreOrNegativeForPlayer(actingSeat)
      // Cached scores are positive or -1, so this admits only a real hu.
      if (score >= 0) {
        Choice.hu(score).let(out::pushBack)
      }
    }
    val forcedKongTile = nextPendingConcealedKongTile(actingSeat)
    if (forcedKongTile >= 0) {
      Choice.concealedKong(forcedKongTile).let(out::pushBack)
      Choice.keep(forcedKongTile).let(out::pushBack)
      return out
    }
    val ps = players[actingSeat]
    ps.ensureActiveConcealedTiles()
    for (i in 0 until ps.activeConcealedTileCount) {
      val tile = ps.activeConcealedTiles[i]
      val count = ps.concealed[tile]
      Choice.discard(tile).let(out::pushBack)
      // Promotion needs exactly one concealed copy of an exposed pung and a live tile for the
      // supplement draw.
      if (count == 1 && ps.pungsKongs[tile] == 1 && liveWallSize > 0) {
        Choice.promoteKong(tile).let(out::pushBack)
      }
    }
    return out
  }

  /**
   * Lists one seat's answers to a posed tile, with Pass always first. The source seat and invalid
   * tiles get only Pass, and the kong rob window adds at most Hu. Otherwise pung needs two copies,
   * kong three plus a live tile, and chow is open only to the seat after the source and to kinds
   * below 27.
   */
  fun enumerateReactions(reactionContext: ReactionContext, seat: Int, out: ChoiceList = ChoiceList()): ChoiceList {
    out.clear()
    Choice.pass().let(out::pushBack)
    val tile = reactionContext.tile
    val ps = players[seat]
    if (tile !in 0..33 || seat == reactionContext.sourceSeat) {
      return out
    }
    val huScore = discardReactionHuScoreOrNegativeForPlayer(seat, tile)
    if (huScore > 0) {
      Choice.hu(huScore).let(out::pushBack)
    }
    if (reactionContext.kongRobWindow) {
      return out
    }
    if (ps.concealed[tile] >= 2) {
      Choice.pung(tile).let(out::pushBack)
    }
    if (ps.concealed[tile] >= 3 && reactionContext.liveWallSize > 0) {
      Choice.kong(tile).let(out::pushBack)
    }
    // Example for tile 4 (value 4): chow(2) needs 2 and 3, chow(3) needs 3 and 5, chow(4) needs 5
    // and 6. The value bounds keep each run inside one suit.
    val nextSeat = (reactionContext.sourceSeat + 1) % 4
    if (seat == nextSeat && tile < 27) {
      val value = tile % 9
      if (value >= 2) {
        val left = tile - 2
        if (ps.concealed[left] > 0 && ps.concealed[left + 1] > 0) {
          Choice.chow(left).let(out::pushBack)
        }
      }
      if (value in 1..7) {
        val middle = tile - 1
        if (ps.concealed[middle] > 0 && ps.concealed[middle + 2] > 0) {
          Choice.chow(middle).let(out::pushBack)
        }
      }
      if (value <= 6 && ps.concealed[tile + 1] > 0 && ps.concealed[tile + 2] > 0) {
        Choice.chow(tile).let(out::pushBack)
      }
    }
    return out
  }

  fun enumerateChoices(): ChoiceList = enumerateChoicesInto(ChoiceList())

  fun enumerateChoicesInto(out: ChoiceList): ChoiceList =
      if (decisionType == DecisionType.ActOnHand) {
        enumerateHandActions(currentPlayer, out)
      } else {
        val reactionContext = ReactionContext.fromState(this) ?: error("Not in ReactToDiscard")
        enumerateReactions(reactionContext, currentPlayer, out)
      }

  /**
   * True only in a reaction turn whose sole offered answer is Pass.
   */
  fun isTrivialPassOnlyReaction(choices: ChoiceList): Boolean =
      decisionType == DecisionType.ReactToDiscard &&
          choices.size == 1 &&
          choices[0].kind == ChoiceKind.Pass

  fun applyChoice(choice: Choice) {
    applyChoiceImpl(choice, null)
  }

  /**
   * Snapshots the scalars and per-seat flags, then applies the choice with cell logging. Each
   * record holds only values from just before its own choice, so records must be undone in reverse
   * order of creation.
   */
  fun applyChoiceWithUndo(choice: Choice): GameStateUndo {
    val undo = GameStateUndo()
    undo.liveWallSize = liveWallSize
    undo.lastDiscarder = lastDiscarder
    undo.lastDiscarded = lastDiscarded
    undo.lastDrawnTile = lastDrawnTile
    undo.lastDrawnPlayer = lastDrawnPlayer
    undo.seabedPlayer = seabedPlayer
    undo.handEnded = handEnded
    undo.currentPlayer = currentPlayer
    undo.decisionType = decisionType
    undo.handScore = handScore
    undo.winnerSeat = winnerSeat
    undo.winSource = winSource
    for (s in 0 until 4) {
      undo.pendingReactions[s] = pendingReactions[s]
      undo.hasPendingReaction[s] = hasPendingReaction[s]
      undo.handRevisions[s] = handRevisions[s]
    }
    undo.pendingReactionCount = pendingReactionCount
    System.arraycopy(declinedConcealedKong, 0, undo.declinedConcealedKong, 0, 34)
    undo.lastDrawWasKongSupplement = lastDrawWasKongSupplement
    undo.kongRobWindow = kongRobWindow
    // -1 means no river tile was appended; the AllPass branch fills these in.
    undo.riverAppendedPlayer = -1
    undo.riverAppendedTile = -1
    applyChoiceImpl(choice, undo)
    return undo
  }

  /**
   * Restores the state from before the matching applyChoiceWithUndo. It drops the appended river
   * tile, replays logged cells newest first so the oldest value of each cell wins, then restores
   * the snapshotted scalars.
   */
  fun undoChoice(undo: GameStateUndo) {
    if (undo.riverAppendedPlayer in 0..3) {
      val river = discards[undo.riverAppendedPlayer]
      check(river.isNotEmpty()) { "undo river append but river empty" }
      check(river.last() == undo.riverAppendedTile) {
        "undo river tile mismatch: ${river.last()} vs ${undo.riverAppendedTile}"
      }
      river.removeAt(river.lastIndex)
    }
    for (i in undo.cellChangeCount - 1 downTo 0) {
      val h = undo.cellChanges[i]
      when (h.arrayKind) {
        // Concealed restores go through onConcealedCountChanged, as setConcealedTileCount does, so
        // PlayerState's derived data follows the count.
        GameStateArrayKind.Concealed -> {
          players[h.player].onConcealedCountChanged(
              h.index,
              players[h.player].concealed[h.index],
              h.oldValue)
          players[h.player].concealed[h.index] = h.oldValue
        }
        GameStateArrayKind.OpenChows -> players[h.player].openChows[h.index] = h.oldValue
        GameStateArrayKind.PungsKongs -> players[h.player].pungsKongs[h.index] = h.oldValue
        GameStateArrayKind.UnknownTileCounts -> unknownTileCountsByPlayer[h.player][h.index] = h.oldValue
        GameStateArrayKind.PungKongCalledFrom -> players[h.player].pungKongCalledFrom[h.index] = h.oldValue
        GameStateArrayKind.MeldCount -> players[h.player].meldCount = h.oldValue
        GameStateArrayKind.MeldKind -> players[h.player].meldKind[h.index] = h.oldValue
        GameStateArrayKind.MeldValue -> players[h.player].meldValue[h.index] = h.oldValue
        GameStateArrayKind.MeldClaimTile -> players[h.player].meldClaimTile[h.index] = h.oldValue
        GameStateArrayKind.MeldFrom -> players[h.player].meldFrom[h.index] = h.oldValue
      }
    }
    liveWallSize = undo.liveWallSize
    lastDiscarder = undo.lastDiscarder
    lastDiscarded = undo.lastDiscarded
    lastDrawnTile = undo.lastDrawnTile
    lastDrawnPlayer = undo.lastDrawnPlayer
    seabedPlayer = undo.seabedPlayer
    handEnded = undo.handEnded
    currentPlayer = undo.currentPlayer
    decisionType = undo.decisionType
    handScore = undo.handScore
    winnerSeat = undo.winnerSeat
    winSource = undo.winSource
    for (s in 0 until 4) {
      pendingReactions[s] = undo.pendingReactions[s]
      hasPendingReaction[s] = undo.hasPendingReaction[s]
      handRevisions[s] = undo.handRevisions[s]
      // Caches are dropped because handRevisions moves backward; a later change could reach a
      // revision number that a cached entry already holds for a different hand.
      selfDrawHuCache[s].valid = false
      discardReactionHuCache[s].valid = false
    }
    pendingReactionCount = undo.pendingReactionCount
    System.arraycopy(undo.declinedConcealedKong, 0, declinedConcealedKong, 0, 34)
    lastDrawWasKongSupplement = undo.lastDrawWasKongSupplement
    kongRobWindow = undo.kongRobWindow
  }

  /**
   * Reaction turns are routed separately; here the acting seat plays Hu, Keep, Discard,
   * ConcealedKong or PromoteKong, and any other kind fails.
   */
  private fun applyChoiceImpl(choice: Choice, undo: GameStateUndo?) {
    if (decisionType == DecisionType.ReactToDiscard) {
      applyReactToDiscard(choice, undo)
      return
    }
    when (choice.kind) {
      ChoiceKind.Hu -> {
        handScore = choice.huScore()
        winnerSeat = currentPlayer
        winSource = -1
        handEnded = true
      }
      // Keep declines one four-of-a-kind for this turn so nextPendingConcealedKongTile moves on;
      // the tiles stay concealed.
      ChoiceKind.Keep -> {
        val tile = choice.tile()
        check(tile in 0..33)
        check(players[currentPlayer].concealed[tile] == 4) {
          "Keep only for a current four-of-a-kind, tile=$tile count=${players[currentPlayer].concealed[tile]}"
        }
        check(liveWallSize > 0)
        check(!declinedConcealedKong[tile]) { "already kept concealed kong of tile $tile" }
        declinedConcealedKong[tile] = true
      }
      ChoiceKind.Discard -> {
        val tile = choice.tile()
        check(players[currentPlayer].concealed[tile] > 0)
        recordCellChange(undo, GameStateArrayKind.Concealed, currentPlayer, tile, players[currentPlayer].concealed[tile])
        setConcealedTileCount(currentPlayer, tile, players[currentPlayer].concealed[tile] - 1)
        // currentPlayer is still the discarder here, so its own unknown count is untouched; it
        // already dropped when the tile was drawn.
        onTileRevealedToAllPlayers(tile, 1, undo)
        markPlayerHandChanged(currentPlayer)
        lastDiscarded = tile
        lastDiscarder = currentPlayer
        lastDrawnTile = -1
        lastDrawnPlayer = -1
        lastDrawWasKongSupplement = false
        kongRobWindow = false
        decisionType = DecisionType.ReactToDiscard
        clearPendingReactions()
        clearDeclinedConcealedKongs()
        // The seat after the discarder answers first. Because lastDrawnPlayer is now -1, a later
        // pung or chow claimer cannot declare a self-draw hu.
        currentPlayer = (lastDiscarder + 1) % 4
      }
      // Reveals all four copies to the other seats, logs the meld with state 3, and takes a
      // supplement draw flagged by lastDrawWasKongSupplement.
      ChoiceKind.ConcealedKong -> {
        val tile = choice.tile()
        check(players[currentPlayer].concealed[tile] == 4)
        recordCellChange(undo, GameStateArrayKind.Concealed, currentPlayer, tile, players[currentPlayer].concealed[tile])
        setConcealedTileCount(currentPlayer, tile, 0)
        appendMeldExposure(undo, currentPlayer, 1, tile, setState = 3)
        recordCellChange(undo, GameStateArrayKind.PungKongCalledFrom, currentPlayer, tile, players[currentPlayer].pungKongCalledFrom[tile])
        // A concealed kong has no supplying seat, unlike claimed sets, which store lastDiscarder.
        players[currentPlayer].pungKongCalledFrom[tile] = -1
        onTileRevealedToAllPlayers(tile, 4, undo)
        markPlayerHandChanged(currentPlayer)
        clearDeclinedConcealedKongs()
        drawWallTileToPlayer(currentPlayer, undo)
        lastDrawWasKongSupplement = true
      }
      // The promoted tile is first posed as the promoter's discard inside a kong rob window. If no
      // other seat could hu on it, the kong completes at once and the promoter draws. Otherwise
      // the seats after the promoter answer Pass or Hu.
      ChoiceKind.PromoteKong -> {
        val tile = choice.tile()
        val promoter = currentPlayer
        check(players[promoter].concealed[tile] == 1)
        check(players[promoter].pungsKongs[tile] == 1)
        recordCellChange(undo, GameStateArrayKind.Concealed, promoter, tile, players[promoter].concealed[tile])
        setConcealedTileCount(promoter, tile, 0)
        onTileRevealedToAllPlayers(tile, 1, undo)
        markPlayerHandChanged(promoter)
        lastDiscarded = tile
        lastDiscarder = promoter
        lastDrawnTile = -1
        lastDrawnPlayer = -1
        lastDrawWasKongSupplement = false
        kongRobWindow = true
        decisionType = DecisionType.ReactToDiscard
        clearPendingReactions()
        clearDeclinedConcealedKongs()
        if (anyOtherPlayerCanRobKong()) {
          currentPlayer = (promoter + 1) % 4
        } else {
          completePromotedKongAndDraw(undo)
        }
      }
      else -> error("Unexpected ActOnHand choice kind: ${choice.kind}")
    }
  }

  /**
   * Stores the current reactor's answer. If fewer than three are in, play moves to the first seat
   * after the discarder that has not answered; once all three have answered, they are resolved
   * together.
   */
  private fun applyReactToDiscard(choice: Choice, undo: GameStateUndo?) {
    check(currentPlayer in 0..3)
    check(lastDiscarder in 0..3)
    check(currentPlayer != lastDiscarder)
    // A promoted kong may only be robbed, never claimed.
    if (kongRobWindow) {
      check(choice.kind == ChoiceKind.Pass || choice.kind == ChoiceKind.Hu) {
        "kong rob window only allows Pass/Hu, got ${choice.kind}"
      }
    } else {
      check(isReactionChoiceKind(choice.kind))
    }
    pendingReactions[currentPlayer] = choice
    // A seat that answers again overwrites its choice without being counted twice.
    if (!hasPendingReaction[currentPlayer]) {
      hasPendingReaction[currentPlayer] = true
      pendingReactionCount++
    }
    if (pendingReactionCount < 3) {
      for (offset in 1 until 4) {
        val seat = (lastDiscarder + offset) % 4
        if (!hasPendingReaction[seat]) {
          currentPlayer = seat
          return
        }
      }
      error("Expected a pending reactor after partial reaction collection")
    }
    // Pending answers are cleared before the resolution is applied, so the next round starts
    // empty.
    val resolution = resolveReactions(lastDiscarder, pendingReactions)
    clearPendingReactions()
    applyResolution(resolution, undo)
  }

  /**
   * Applies a resolved reaction round. AllPass either completes a promoted kong or sends the
   * discard to the river and gives the next seat its draw. Winning makes the chosen seat current
   * and applies its hu, pung, kong or chow.
   */
  internal fun applyResolution(resolution: ReactionResolution, undo: GameStateUndo? = null) {
    when (resolution) {
      is ReactionResolution.AllPass -> {
        if (kongRobWindow) {
          completePromotedKongAndDraw(undo)
        } else {
          // The river append is recorded apart from the cell log because it grows a list rather
          // than changing a cell.
          if (lastDiscarded in 0..33 && lastDiscarder in 0..3) {
            discards[lastDiscarder].add(lastDiscarded)
            if (undo != null) {
              undo.riverAppendedPlayer = lastDiscarder
              undo.riverAppendedTile = lastDiscarded
            }
          }
          currentPlayer = (lastDiscarder + 1) % 4
          decisionType = DecisionType.ActOnHand
          lastDrawWasKongSupplement = false
          // With no live tile left, the hand ends as a draw and the next seat gets no turn.
          if (liveWallSize == 0) {
            handEnded = true
            return
          }
          drawWallTileToPlayer(currentPlayer, undo)
        }
      }
      is ReactionResolution.Winning -> {
        val seat = resolution.seat
        val choice = resolution.choice
        // Set before any reveal so onTileRevealedToAllPlayers skips the claimer's own counts.
        currentPlayer = seat
        if (choice.kind == ChoiceKind.Hu) {
          handScore = choice.huScore()
          winnerSeat = seat
          winSource = lastDiscarder
          handEnded = true
          return
        }
        // For a pung, two concealed copies join the claimed tile as a state-1 meld. The claimed
        // copy was revealed at discard time, so only 2 are revealed here; a kong likewise reveals
        // 3.
        if (choice.kind == ChoiceKind.Pung) {
          val tile = choice.tile()
          check(tile == lastDiscarded)
          check(players[currentPlayer].concealed[tile] >= 2)
          recordCellChange(undo, GameStateArrayKind.Concealed, currentPlayer, tile, players[currentPlayer].concealed[tile])
          setConcealedTileCount(currentPlayer, tile, players[currentPlayer].concealed[tile] - 2)
          appendMeldExposure(
              undo,
              currentPlayer,
              1,
              tile,
              setState = 1)
          recordCellChange(undo, GameStateArrayKind.PungKongCalledFrom, currentPlayer, tile, players[currentPlayer].pungKongCalledFrom[tile])
          players[currentPlayer].pungKongCalledFrom[tile] = lastDiscarder
          onTileRevealedToAllPlayers(tile, 2, undo)
          markPlayerHandChanged(currentPlayer)
        }
        if (choice.kind == ChoiceKind.Kong) {
          val tile = choice.tile()
          check(tile == lastDiscarded)
          check(players[currentPlayer].concealed[tile] >= 3)
          recordCellChange(undo, GameStateArrayKind.Concealed, currentPlayer, tile, players[currentPlayer].concealed[tile])
          setConcealedTileCount(currentPlayer, tile, players[currentPlayer].concealed[tile] - 3)
          appendMeldExposure(
              undo,
              currentPlayer,
              1,
              tile,
              setState = 2)
          recordCellChange(undo, GameStateArrayKind.PungKongCalledFrom, currentPlayer, tile, players[currentPlayer].pungKongCalledFrom[tile])
          players[currentPlayer].pungKongCalledFrom[tile] = lastDiscarder
          onTileRevealedToAllPlayers(tile, 3, undo)
          markPlayerHandChanged(currentPlayer)
        }
        // For a chow, the two run tiles other than the discard leave the hand and are revealed one
        // each; the discard may sit at any of the three positions.
        if (choice.kind == ChoiceKind.Chow) {
          val chowStart = choice.chowFirstTile()
          val chowMiddle = chowStart + 1
          val chowEnd = chowStart + 2
          check(chowStart <= lastDiscarded && lastDiscarded <= chowEnd)
          check(chowStart >= 0 && chowEnd < 27)
          if (chowStart != lastDiscarded) {
            check(players[currentPlayer].concealed[chowStart] > 0)
            recordCellChange(undo, GameStateArrayKind.Concealed, currentPlayer, chowStart, players[currentPlayer].concealed[chowStart])
            setConcealedTileCount(currentPlayer, chowStart, players[currentPlayer].concealed[chowStart] - 1)
            onTileRevealedToAllPlayers(chowStart, 1, undo)
          }
          if (chowMiddle != lastDiscarded) {
            check(players[currentPlayer].concealed[chowMiddle] > 0)
            recordCellChange(undo, GameStateArrayKind.Concealed, currentPlayer, chowMiddle, players[currentPlayer].concealed[chowMiddle])
            setConcealedTileCount(currentPlayer, chowMiddle, players[currentPlayer].concealed[chowMiddle] - 1)
            onTileRevealedToAllPlayers(chowMiddle, 1, undo)
          }
          if (chowEnd != lastDiscarded) {
            check(players[currentPlayer].concealed[chowEnd] > 0)
            recordCellChange(undo, GameStateArrayKind.Concealed, currentPlayer, chowEnd, players[currentPlayer].concealed[chowEnd])
            setConcealedTileCount(currentPlayer, chowEnd, players[currentPlayer].concealed[chowEnd] - 1)
            onTileRevealedToAllPlayers(chowEnd, 1, undo)
          }
          // Example: the run 12-13-14 has suit 1 and start 3, giving index 7 + 3 = 10.
          val chowSuit = chowStart / 9
          val chowValue = chowStart % 9
          check(chowValue <= 6)
          // Seven possible chows per suit.
          val chowIndex = chowSuit * 7 + chowValue
          appendMeldExposure(undo, currentPlayer, 0, chowIndex, lastDiscarded, lastDiscarder, 0)
          markPlayerHandChanged(currentPlayer)
        }
        // Only a claimed kong draws a supplement; after a pung or chow the claimer must discard
        // without drawing.
        if (choice.kind == ChoiceKind.Kong) {
          drawWallTileToPlayer(currentPlayer, undo)
          lastDrawWasKongSupplement = true
        }
        // A claim ends the reaction round, and the claimer now acts on its hand.
        decisionType = DecisionType.ActOnHand
        kongRobWindow = false
      }
    }
  }

  /**
   * Turns the promoter's pung into a kong once nobody robbed it, returns the turn to the promoter
   * and draws its supplement tile. The promoted copy already left the hand and was revealed when
   * the promotion was played.
   */
  private fun completePromotedKongAndDraw(undo: GameStateUndo?) {
    val tile = lastDiscarded
    val promoter = lastDiscarder
    check(tile in 0..33)
    check(promoter in 0..3)
    check(players[promoter].pungsKongs[tile] == 1)
    check(liveWallSize > 0)
    recordCellChange(undo, GameStateArrayKind.PungsKongs, promoter, tile, players[promoter].pungsKongs[tile])
    players[promoter].promoteMeldToKong(tile)
    markPlayerHandChanged(promoter)
    kongRobWindow = false
    currentPlayer = promoter
    decisionType = DecisionType.ActOnHand
    drawWallTileToPlayer(promoter, undo)
    lastDrawWasKongSupplement = true
  }

  /**
   * Called after kongRobWindow is set, so each seat's discard hu score is computed for a robbing
   * win on the promoted tile.
   */
  private fun anyOtherPlayerCanRobKong(): Boolean {
    check(kongRobWindow)
    check(lastDiscarded in 0..33)
    for (seat in 0 until 4) {
      if (seat == lastDiscarder) continue
      if (discardReactionHuScoreOrNegativeForPlayer(seat, lastDiscarded) > 0) {
        return true
      }
    }
    return false
  }

  /**
   * Self-draw hu is allowed at the opening, before any discard, or for the seat that made the
   * latest wall draw.
   */
  fun canDeclareSelfDrawHu(actingSeat: Int = currentPlayer): Boolean =
      lastDiscarder < 0 || lastDrawnPlayer == actingSeat

  /**
   * handEnded covers an exhausted wall; handScore > 0 counts as terminal even if handEnded was not
   * set.
   */
  val isTerminal: Boolean get() = handScore > 0 || handEnded

  /**
   * Returns per-seat point changes from ZjSettlement, or all zeros without a win. An unset
   * winnerSeat falls back to currentPlayer. The discarder falls back to lastDiscarder during
   * ReactToDiscard, and -1 marks a self-draw.
   */
  fun computeScoreDeltas(): IntArray {
    if (handScore <= 0) {
      return IntArray(4)
    }
    val winner = if (winnerSeat in 0..3) winnerSeat else currentPlayer
    val discarder =
        when {
          winSource in 0..3 -> winSource
          decisionType == DecisionType.ReactToDiscard -> lastDiscarder
          else -> -1
        }
    return ZjSettlement.computeDeltas(handScore, winner, discarder)
  }

}
