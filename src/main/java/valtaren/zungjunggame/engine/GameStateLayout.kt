/*
 * Takes a snapshot of a GameState for a four-seat game with a 136-tile wall and 34 tile kinds. The
 * companion from reads each field from a live state and converts players through
 * PlayerLayout.from. The init block copies arrays and lists, so later changes to the state don't
 * show up here. It then checks every array size with require, which throws
 * IllegalArgumentException on a mismatch. Element objects such as PlayerLayout and Choice are
 * shared, not cloned.
 */
package valtaren.zungjunggame.engine

/**
 * Snapshot of a [GameState]. Primitive arrays, hands revisions and discard
 * lists are copied so later changes to the state do not show through.
 */
class GameStateLayout(
    wall: IntArray,
    liveWallSize: Int,
    players: Array<PlayerLayout>,
    unknownTileCountsByPlayer: Array<IntArray>,
    handRevisions: IntArray = IntArray(4),
    discards: Array<out List<Int>> = Array(4) { emptyList() },
    lastDiscarder: Int = -1,
    lastDiscarded: Int = -1,
    lastDrawnTile: Int = -1,
    lastDrawnPlayer: Int = -1,
    eastSeat: Int = 0,
    currentPlayer: Int = 0,
    decisionType: DecisionType = DecisionType.ActOnHand,
    handScore: Int = 0,
    allowChickenHands: Boolean = false,
    pendingReactions: Array<Choice> = Array(4) { Choice.pass() },
    hasPendingReaction: BooleanArray = BooleanArray(4),
    pendingReactionCount: Int = hasPendingReaction.count { it },
    declinedConcealedKong: BooleanArray = BooleanArray(34),
    lastDrawWasKongSupplement: Boolean = false,
    kongRobWindow: Boolean = false,
    seabedPlayer: Int = -1,
    handEnded: Boolean = handScore > 0,
) {
    // Always 136 entries once init finishes, and held as a copy, so changes to the caller's array
    // have no effect here.
    val wall: IntArray
    val liveWallSize: Int
    // A new four-slot array that holds the caller's PlayerLayout references, so those objects
    // themselves are shared.
    val players: Array<PlayerLayout>
    /** Per-seat unknown-tile counts (length 34 each). */
    val unknownTileCountsByPlayer: Array<IntArray>
    val handRevisions: IntArray
    // Each seat's list is rebuilt with toList, which turns the incoming Array<out List<Int>> into
    // a separate Array<List<Int>>.
    val discards: Array<List<Int>>
    val lastDiscarder: Int
    val lastDiscarded: Int
    val lastDrawnTile: Int
    val lastDrawnPlayer: Int
    val eastSeat: Int
    val currentPlayer: Int
    val decisionType: DecisionType
    val handScore: Int
    val allowChickenHands: Boolean
    val pendingReactions: Array<Choice>
    val hasPendingReaction: BooleanArray
    // Stored as passed and not recounted; the default counts true flags, for example [true, false,
    // true, false] gives 2.
    val pendingReactionCount: Int
    // One flag per tile kind, 34 entries.
    val declinedConcealedKong: BooleanArray
    val lastDrawWasKongSupplement: Boolean
    val kongRobWindow: Boolean
    val seabedPlayer: Int
    // Defaults to handScore > 0, so a score of 8 with no explicit value marks the hand ended,
    // while a score of 0 leaves it open.
    val handEnded: Boolean

    // Copies first, then validates; inside this block the bare names mean the constructor
    // parameters, so the unqualified checks test the inputs and the this-qualified checks test the
    // copies.
    init {
        this.wall = wall.copyOf()
        this.liveWallSize = liveWallSize
        this.players = Array(4) { players[it] }
        // Each seat's 34-count row is copied too, so the two-level array shares no storage with
        // the source.
        this.unknownTileCountsByPlayer = Array(4) { unknownTileCountsByPlayer[it].copyOf() }
        this.handRevisions = handRevisions.copyOf()
        this.discards = Array(4) { discards[it].toList() }
        this.lastDiscarder = lastDiscarder
        this.lastDiscarded = lastDiscarded
        this.lastDrawnTile = lastDrawnTile
        this.lastDrawnPlayer = lastDrawnPlayer
        this.eastSeat = eastSeat
        this.currentPlayer = currentPlayer
        this.decisionType = decisionType
        this.handScore = handScore
        this.allowChickenHands = allowChickenHands
        // A new array that holds the same Choice objects.
        this.pendingReactions = Array(4) { pendingReactions[it] }
        this.hasPendingReaction = hasPendingReaction.copyOf()
        this.pendingReactionCount = pendingReactionCount
        this.declinedConcealedKong = declinedConcealedKong.copyOf()
        this.lastDrawWasKongSupplement = lastDrawWasKongSupplement
        this.kongRobWindow = kongRobWindow
        this.seabedPlayer = seabedPlayer
        this.handEnded = handEnded

        require(this.wall.size == 136) { "wall size ${this.wall.size}, expected 136" }
        require(players.size == 4) { "players size ${players.size}, expected 4" }
        require(unknownTileCountsByPlayer.size == 4) { "unknownTileCountsByPlayer size ${unknownTileCountsByPlayer.size}" }
        for (p in 0..3) {
            require(unknownTileCountsByPlayer[p].size == 34) {
                "unknownTileCountsByPlayer[$p] size ${unknownTileCountsByPlayer[p].size}"
            }
        }
        require(this.handRevisions.size == 4) { "handRevisions size ${this.handRevisions.size}" }
        require(discards.size == 4) { "discards size ${discards.size}" }
        require(pendingReactions.size == 4) { "pendingReactions size ${pendingReactions.size}" }
        require(this.hasPendingReaction.size == 4) { "hasPendingReaction size ${this.hasPendingReaction.size}" }
        require(this.declinedConcealedKong.size == 34) {
            "declinedConcealedKong size ${this.declinedConcealedKong.size}"
        }
    }

    companion object {
        /**
         * Passes the live state's arrays and lists straight through; they are protected from later
         * changes only by the copies made in init.
         */
        fun from(state: GameState): GameStateLayout = GameStateLayout(
            wall = state.wall,
            liveWallSize = state.liveWallSize,
            players = Array(4) { PlayerLayout.from(state.players[it]) },
            unknownTileCountsByPlayer = state.unknownTileCountsByPlayer,
            handRevisions = state.handRevisions,
            discards = state.discards,
            lastDiscarder = state.lastDiscarder,
            lastDiscarded = state.lastDiscarded,
            lastDrawnTile = state.lastDrawnTile,
            lastDrawnPlayer = state.lastDrawnPlayer,
            eastSeat = state.eastSeat,
            currentPlayer = state.currentPlayer,
            decisionType = state.decisionType,
            handScore = state.handScore,
            allowChickenHands = state.allowChickenHands,
            pendingReactions = state.pendingReactions,
            hasPendingReaction = state.hasPendingReaction,
            pendingReactionCount = state.pendingReactionCount,
            declinedConcealedKong = state.declinedConcealedKong,
            lastDrawWasKongSupplement = state.lastDrawWasKongSupplement,
            kongRobWindow = state.kongRobWindow,
            seabedPlayer = state.seabedPlayer,
            handEnded = state.handEnded,
        )
    }
}
