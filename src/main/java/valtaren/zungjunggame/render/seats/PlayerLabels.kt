package valtaren.zungjunggame.render.seats

import com.badlogic.gdx.graphics.Color
import valtaren.zungjunggame.i18n.L10n

/**
 * Turn model layout uses **column** `0..3` left-to-right; each column maps to a fixed
 * *relative seat* (0 = you): column 0 = left (3), column 1 = you (0),
 * column 2 = opposite (2), column 3 = right (1).
 */
object PlayerLabels {

    /**
     * Optional display names for the four absolute seats, indexed by absolute seat 0..3.
     * `null` (default) keeps the generic localized "You / Right / Opposite / Left".
     */
    var customNames: Array<String>? = null
        private set

    /** Which absolute seats are bot-driven. */
    var customIsBot: BooleanArray? = null
        private set

    /**
     * Install the seating labels (copies of the given arrays). Pass `null` to clear,
     * reverting to generic labels.
     */
    fun setPlayerNames(names: Array<String>?, isBot: BooleanArray? = null) {
        // Copies keep later changes to the caller's arrays from altering the labels.
        customNames = names?.copyOf()
        customIsBot = isBot?.copyOf()
    }

    /** Fade factor applied to a bot seat's name text. */
    const val BOT_NAME_ALPHA = 0.6f

    fun clearCustomNames() { customNames = null; customIsBot = null }

    /** `true` if [absoluteSeat] is played by a bot. */
    fun isBot(absoluteSeat: Int): Boolean = customIsBot?.getOrNull(absoluteSeat) ?: false

    /** `true` if the seat drawn in display [columnIndex] is a bot. */
    fun isBotForColumn(columnIndex: Int, humanSeat: Int): Boolean =
        isBot(absoluteSeatsInColumnOrder(humanSeat).getOrElse(columnIndex and 3) { 0 })

    /**
     * Write a bot-faded tint into [out] from the caller's [base] tint,
     * applying [BOT_NAME_ALPHA] to alpha only.
     */
    fun botNameTint(base: Color, out: Color): Color =
        out.set(base.r, base.g, base.b, base.a * BOT_NAME_ALPHA)

    private val SEAT_KEYS = arrayOf(
        "seat.you",      // 0 bottom
        "seat.right",    // 1 right
        "seat.opposite", // 2 top
        "seat.left",     // 3 left
    )

    /** Display column (0..3) → relative seat (0=you, 1=right, 2=opposite, 3=left); **you are mid** (col 1). */
    val COLUMN_ORDER_TO_RELATIVE_SEATS = intArrayOf(3, 0, 2, 1)

    /**
     * `and 3` wraps the index, so 4 or -1 still selects a key instead of throwing.
     */
    fun relativeName(relativeSeat: Int): String = L10n.get(SEAT_KEYS[relativeSeat and 3])

    /** Name shown for a **column** (left→right): bot label, custom player name, else a generic label. */
    fun columnName(columnIndex: Int, humanSeat: Int = 0): String {
        // Same `and 3` wrapping as in `relativeName`, so out-of-range columns still resolve to a
        // seat.
        val s = absoluteSeatsInColumnOrder(humanSeat)[columnIndex and 3]
        return nameForAbsoluteSeat(s, humanSeat)
    }

    /** Name shown for an **absolute** seat: bot label, custom player name, else a generic relative-seat label. */
    fun nameForAbsoluteSeat(seat: Int, humanSeat: Int): String {
        // A bot seat always gets a bot label, even when a custom name is set for it.
        if (isBot(seat)) return botLabel(seat)
        val names = customNames
        // A blank or missing name falls through to the generic relative label.
        if (names != null && seat in names.indices && names[seat].isNotBlank()) return names[seat]
        // Adding 4 before `%` keeps the result in 0..3 when `seat` < `humanSeat`; e.g. seat 1 with
        // humanSeat 3 gives (1 - 3 + 4) % 4 = 2, opposite.
        val rel = (seat - humanSeat + 4) % 4
        return relativeName(rel)
    }

    /**
     * Label for bot [absoluteSeat]: localized "Bot" when there is at most one bot, else numbered
     * by the bot's 1-based ordinal among all bot seats (so two bots don't
     * both read "Bot"). Driven by [customIsBot].
     */
    private fun botLabel(absoluteSeat: Int): String {
        val isBot = customIsBot ?: return L10n.get("seat.bot")
        val total = isBot.count { it }
        if (total <= 1) return L10n.get("seat.bot")
        // Counts bots in seats 0..absoluteSeat; e.g. bots at seats 1 and 3 give seat 3 the ordinal
        // 2.
        val ordinal = isBot.take(absoluteSeat + 1).count { it }
        return L10n.format("seat.bot_numbered", ordinal)
    }

    /** Localized wind name for wind tiles `27..30`, or `?` otherwise. */
    fun windName(windTile: Int): String = when (windTile) {
        27 -> L10n.get("wind.east")
        28 -> L10n.get("wind.south")
        29 -> L10n.get("wind.west")
        30 -> L10n.get("wind.north")
        else -> "?"
    }

    /** Single-kanji wind (tiles `27..30` → `東南西北`), or `""` if not a wind. */
    fun windHan(windTile: Int): String {
        // Seats 27..30 map to indexes 0..3; other values, including 31..33, give an empty string.
        val i = windTile - 27
        return if (i in 0..3) HAN_WINDS[i] else ""
    }

    private val HAN_WINDS = arrayOf("東", "南", "西", "北")

    /** The **absolute** seats for columns 0..3 given your absolute seat index `humanSeat`. */
    fun absoluteSeatsInColumnOrder(humanSeat: Int): IntArray =
        IntArray(4) { col -> (humanSeat + COLUMN_ORDER_TO_RELATIVE_SEATS[col]) % 4 }

    /**
     * Localized win-announcement headline. `discarder == null` is a self-draw;
     * otherwise [winner] won off [discarder]'s discard. Seats are **absolute**.
     */
    fun winHeadline(winner: Int, discarder: Int?, humanSeat: Int): String {
        val winnerLabel = nameForAbsoluteSeat(winner, humanSeat)
        val verb = winVerb(winner == humanSeat)
        // A discarder equal to the winner is not rejected here; it is formatted as an ordinary
        // discard win.
        return if (discarder != null) {
            L10n.format("win.discard", winnerLabel, verb, fromSeatName(discarder, humanSeat))
        } else {
            L10n.format("win.self_draw", winnerLabel, verb)
        }
    }

    /**
     * The win verb: `win.verb.you` for your own seat when no custom names are set,
     * otherwise `win.verb.other`.
     */
    fun winVerb(isYou: Boolean): String =
        // In-game (custom names) your seat is named individually, so always use 3rd person.
        L10n.get(if (isYou && customNames == null) "win.verb.you" else "win.verb.other")

    /** Discarder name for a win headline: `seat.from_you` for your own seat when no custom names are set. */
    fun fromSeatName(seat: Int, humanSeat: Int): String =
        if (customNames == null && seat == humanSeat) L10n.get("seat.from_you")
        else nameForAbsoluteSeat(seat, humanSeat)
}
