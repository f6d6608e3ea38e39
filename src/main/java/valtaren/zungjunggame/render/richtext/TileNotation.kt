package valtaren.zungjunggame.render.richtext

/**
 * Parsing and formatting of tile notation:
 *
 *  - **Groups**: whitespace-separated tokens, e.g. `234m 77p 5z E`.
 *  - **Tokens**: a digit run followed by a suit letter (`1m`, `234p`; `c`/`d`/`b` read as
 *    `m`/`p`/`s`), a run of honor letters (`E`, `PPP`) or an honor name (`east`, `ton`, `haku`, …).
 *    Case-insensitive.
 *
 * Honor digits map as:
 * 1z east(27), 2z south(28), 3z west(29), 4z north(30), 5z haku(33),
 * 6z hatu(32), 7z chun(31).
 */
object TileNotation {

    /**
     * Parses the inside of one group into tile types (0..33), duplicates preserved
     * in left-to-right order. Tokens are separated by whitespace.
     */
    fun parseGroup(inner: String): IntArray {
        val trimmed = inner.trim()
        if (trimmed.isEmpty()) return IntArray(0)
        val out = ArrayList<Int>(trimmed.length)
        // A token like `234m` expands to three tiles, so the result can be longer than the token
        // count, and the initial capacity is only a guess.
        val tokens = WHITESPACE.split(trimmed)
        for (raw in tokens) {
            // Leading whitespace is trimmed away above, so an empty token should not occur here;
            // the check just keeps `parseToken` from seeing an empty string.
            if (raw.isEmpty()) continue
            for (t in parseToken(raw)) out.add(t)
        }
        return out.toIntArray()
    }

    /** Like [parseGroup] but returns null if any token fails (no partial-parse fallback). */
    fun tryParseGroup(inner: String): IntArray? {
        try {
            return parseGroup(inner)
        } catch (_: IllegalArgumentException) {
            return null
        }
    }

    private val WHITESPACE = Regex("\\s+")
    // One or more digits followed by a suit letter: `1m`, `234p`, `5z`.
    private val SUIT_RUN = Regex("^([1-9]+)([mpscdbz])$", RegexOption.IGNORE_CASE)
    // Honor-letter run: the first letter's tile, repeated for the run's length (`E`, `PPP`).
    private val HONOR_RUN = Regex("^([ESWNCFP]+)$", RegexOption.IGNORE_CASE)

    /** Parses a single token into its tile types; throws [IllegalArgumentException] if unrecognized. */
    fun parseToken(token: String): IntArray {
        val t = token.trim()
        if (t.isEmpty()) throw IllegalArgumentException("empty tile token")

        // Names are tried first because `west`, `sha` and `shaa` are made only of honor letters;
        // the run rule would read `west` as four whites... no, as four west tiles, and `sha` as
        // three south tiles.
        honorName(t)?.let { return intArrayOf(it) }

        SUIT_RUN.matchEntire(t)?.let { m ->
            val digits = m.groupValues[1]
            val suit = m.groupValues[2].lowercase()
            val result = IntArray(digits.length)
            for (i in digits.indices) {
                // `SUIT_RUN` only admits `1`..`9`, so `d` is always in 1..9 and the range check in
                // `digitToTile` cannot fail from here; digit 0 is never accepted.
                val d = digits[i] - '0'
                result[i] = digitToTile(d, suit)
            }
            return result
        }

        // Only the first letter picks the tile: `EES` yields three east tiles, not two east and a
        // south.
        HONOR_RUN.matchEntire(t)?.let { m ->
            val code = honorLetter(m.groupValues[1][0])
                ?: throw IllegalArgumentException("unknown honor letter in '$t'")
            // Run length equals the count, e.g. `PPP` gives `[33, 33, 33]`.
            val n = m.groupValues[1].length
            val result = IntArray(n)
            for (i in 0 until n) result[i] = code
            return result
        }

        throw IllegalArgumentException("unrecognized tile token '$t'")
    }

    private fun digitToTile(digit: Int, suit: String): Int {
        // For `z` the range is enforced by the inner `when`, which only accepts 1..7, so `8z` and
        // `9z` throw there.
        if (digit !in 1..9 && suit != "z") {
            throw IllegalArgumentException("tile digit out of range: $digit$suit")
        }
        return when (suit) {
            "m" -> 0 + (digit - 1)
            "p" -> 9 + (digit - 1)
            "s" -> 18 + (digit - 1)
            "d" -> 9 + (digit - 1)
            "b" -> 18 + (digit - 1)
            "c" -> 0 + (digit - 1)
            "z" -> when (digit) {
                1 -> 27  // east
                2 -> 28  // south
                3 -> 29  // west
                4 -> 30  // north
                // The `z` order is not the tile order: 5z, 6z and 7z map to 33, 32 and 31.
                5 -> 33  // haku (P)
                6 -> 32  // hatu (F)
                7 -> 31  // chun (C)
                else -> throw IllegalArgumentException("z-tile digit out of range: ${digit}z")
            }
            else -> throw IllegalArgumentException("unknown suit '$suit'")
        }
    }

    private fun honorLetter(c: Char): Int? = when (c.uppercaseChar()) {
        'E' -> 27
        'S' -> 28
        'W' -> 29
        'N' -> 30
        'C' -> 31
        'F' -> 32
        'P' -> 33
        else -> null
    }

    private fun honorName(raw: String): Int? {
        return when (raw.lowercase()) {
            "east", "ton" -> 27
            "south", "nan" -> 28
            "west", "shaa", "sha" -> 29
            "north", "pe", "pei" -> 30
            "red", "chun" -> 31
            "green", "hatsu", "hatu" -> 32
            "white", "haku" -> 33
            else -> null
        }
    }

    /** Produces the ASCII token for a tile type (`1m`..`9s`, `E`/`S`/`W`/`N`/`C`/`F`/`P`). */
    fun token(type: Int): String {
        // Any type accepted here is one of the branches below, so the `error` branch is not
        // reachable.
        require(type in 0..33) { "tile type $type out of 0..33" }
        return when (type) {
            in 0..8 -> "${type + 1}m"
            in 9..17 -> "${type - 9 + 1}p"
            in 18..26 -> "${type - 18 + 1}s"
            27 -> "E"
            28 -> "S"
            29 -> "W"
            30 -> "N"
            31 -> "C"
            32 -> "F"
            33 -> "P"
            else -> error("unhandled tile type $type")
        }
    }

    /** Wraps [token] in the `{ ... }` form, e.g. `{4m}` / `{S}`. */
    fun markup(type: Int): String = "{${token(type)}}"
}
