package valtaren.zungjunggame.engine

/**
 * A fixed-capacity list of [Choice] values, pre-sized at
 * [MAX_LEGAL_CHOICES].
 *
 * Uses an internal count plus a fixed array so reads/appends are O(1).
 */
class ChoiceList : Iterable<Choice> {

    /**
     * clear only resets count, so old choices stay in these slots but stay unreachable through get
     * and the iterator.
     */
    private val entries = Array(MAX_LEGAL_CHOICES) { Choice.pass() }
    var count: Int = 0
        private set

    val size: Int get() = count

    fun isEmpty(): Boolean = count == 0

    operator fun get(index: Int): Choice {
        require(index in 0 until count) { "index $index out of range 0..${count - 1}" }
        return entries[index]
    }

    /**
     * The iterator reads the live count, so a pushBack during iteration is seen and a clear ends
     * it.
     */
    override fun iterator(): Iterator<Choice> = object : Iterator<Choice> {
        private var i = 0
        override fun hasNext(): Boolean = i < count
        override fun next(): Choice {
            if (i >= count) throw NoSuchElementException()
            return entries[i++]
        }
    }

    fun pushBack(choice: Choice) {
        // A 65th append throws IllegalStateException instead of growing the list.
        check(count < entries.size) { "ChoiceList full" }
        entries[count++] = choice
    }

    fun clear() {
        count = 0
    }

    /** A copy of the first [count] choices. */
    fun asList(): List<Choice> = List(count) { entries[it] }
}
