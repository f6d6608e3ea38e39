package valtaren.zungjunggame.tutorial

import kotlin.random.Random

object QuizContentFactories {
    private const val HAND_SIZE = 13
    private const val MIN_HONORS = 3
    private const val NUM_NUMBER_TYPES = 27

    val honorsHand: QuizContentFactory = object : QuizContentFactory {
        override fun generate(rng: Random): QuizContent {
            return tileSelectFromHand(drawHandWithMinHonors(rng), ::isHonor)
        }

        override fun rematerialize(tileTypes: IntArray): QuizContent {
            return tileSelectFromHand(tileTypes, ::isHonor)
        }
    }

    val oneSequenceHand: QuizContentFactory = object : QuizContentFactory {
        override fun generate(rng: Random): QuizContent {
            return handToSequenceTileSelect(drawHandWithExactlyOneSequence(rng))
        }

        override fun rematerialize(tileTypes: IntArray): QuizContent {
            return handToSequenceTileSelect(tileTypes)
        }
    }

    /**
     * Types 0..26 are the three nine-rank number suits, so 27..33 are the seven honors.
     */
    fun isHonor(tileType: Int): Boolean = tileType in 27..33

    /**
     * Draws a full 136-tile shuffled wall and takes the first [handSize] tiles.
     * Retries until the hand has at least [minHonors] honor tiles.
     */
    fun drawHandWithMinHonors(
        rng: Random,
        handSize: Int = HAND_SIZE,
        minHonors: Int = MIN_HONORS,
        maxAttempts: Int = 64,
    ): IntArray {
        require(handSize in 1..136)
        require(minHonors in 0..handSize)
        repeat(maxAttempts) {
            val wall = fullShuffledWall(rng)
            // Taking a prefix of a full shuffled wall keeps the hand to at most four copies of
            // each type.
            val hand = wall.copyOf(handSize)
            val honorCount = hand.count(::isHonor)
            if (honorCount >= minHonors) return hand
        }
        // Fallback: force honors into the hand when shuffles don't qualify.
        val hand = IntArray(handSize)
        var i = 0
        while (i < minHonors.coerceAtMost(handSize)) {
            hand[i] = NUM_NUMBER_TYPES + (i % 7)
            i++
        }
        while (i < handSize) {
            hand[i] = i % NUM_NUMBER_TYPES
            i++
        }
        return hand
    }

    /**
     * Draw a 13-tile hand that contains **exactly one** sequence shape (three different
     * sequence ranks in one suit). Retries until that invariant holds on the full hand.
     */
    fun drawHandWithExactlyOneSequence(
        rng: Random,
        handSize: Int = HAND_SIZE,
        maxAttempts: Int = 64,
    ): IntArray {
        require(handSize in 3..136)
        repeat(maxAttempts) {
            val hand = tryBuildOneSequenceHand(rng, handSize)
            if (hand != null) return hand
        }
        return fallbackOneSequenceHand(handSize)
    }

    @Deprecated("Renamed to drawHandWithExactlyOneSequence", ReplaceWith("drawHandWithExactlyOneSequence(rng, handSize, maxAttempts)"))
    fun drawHandWithExactlyOneChow(
        rng: Random,
        handSize: Int = HAND_SIZE,
        maxAttempts: Int = 64,
    ): IntArray = drawHandWithExactlyOneSequence(rng, handSize, maxAttempts)

    /**
     * Sequence shapes present in [counts]: each shape is (suit, start) with start 1..7,
     * represented as `suit * 7 + (start - 1)` ∈ 0..20. A hand "has" shape X iff it contains
     * all three tiles `suit*9 + start - 1 + offset` for offset in 0,1,2.
     */
    fun sequenceShapesPresent(counts: IntArray): List<Int> {
        require(counts.size >= NUM_NUMBER_TYPES)
        val shapes = ArrayList<Int>(3)
        for (suit in 0..2) {
            val base = suit * 9
            for (start in 0..6) {
                val a = base + start
                val b = a + 1
                val c = a + 2
                if (counts[a] >= 1 && counts[b] >= 1 && counts[c] >= 1) {
                    shapes.add(suit * 7 + start)
                }
            }
        }
        return shapes
    }

    @Deprecated("Renamed to sequenceShapesPresent", ReplaceWith("sequenceShapesPresent(counts)"))
    fun chowShapesPresent(counts: IntArray): List<Int> = sequenceShapesPresent(counts)

    /**
     * Builds one hand by seeding a random sequence, then adding only tiles that keep exactly one
     * sequence shape; returns null when no such tile remains.
     */
    private fun tryBuildOneSequenceHand(rng: Random, handSize: Int): IntArray? {
        val deck = IntArray(NUM_NUMBER_TYPES) { 4 }
        val counts = IntArray(34)
        val hand = ArrayList<Int>(handSize)

        val suit = rng.nextInt(3)
        val start = rng.nextInt(7)
        val base = suit * 9
        for (offset in 0..2) {
            val t = base + start + offset
            deck[t] -= 1
            // Sequence tiles must stay unique in the hand, so none are drawn again.
            deck[t] = 0
            counts[t] = 1
            hand.add(t)
        }
        if (sequenceShapesPresent(counts).size != 1) return null

        // Honors never enter this hand: the deck covers only the 27 number types, so every drawn
        // tile can affect the shape count.
        repeat(handSize - 3) {
            // Each candidate is tried by bumping its count, testing the shape count and undoing
            // the bump, so counts matches the hand again after the filter.
            val available = deck.indices.filter { deck[it] > 0 }.filter { cand ->
                counts[cand] += 1
                val ok = sequenceShapesPresent(counts).size == 1
                counts[cand] -= 1
                ok
            }
            if (available.isEmpty()) return null
            val t = available[rng.nextInt(available.size)]
            deck[t] -= 1
            counts[t] += 1
            hand.add(t)
        }
        // Shuffles the hand so the sequence tiles don't always take option ids 0, 1 and 2.
        for (i in hand.lastIndex downTo 1) {
            val j = rng.nextInt(i + 1)
            val tmp = hand[i]
            hand[i] = hand[j]
            hand[j] = tmp
        }
        return hand.toIntArray()
    }

    /**
     * Deterministic fallback: a fixed hand whose only sequence shape is tiles 1, 2, 3.
     */
    private fun fallbackOneSequenceHand(handSize: Int): IntArray {
        val hand = ArrayList<Int>(handSize)
        hand.add(1)
        hand.add(2)
        hand.add(3)
        val fillers = listOf(5, 5, 7, 8, 9, 9, 11, 13, 19, 22, 25, 26)
        var i = 0
        while (hand.size < handSize && i < fillers.size) {
            hand.add(fillers[i])
            i++
        }
        // Sizes above 15 are padded with tile 17, which starts no suit-1 sequence on its own since
        // 18 is absent.
        while (hand.size < handSize) hand.add(17)
        return hand.toIntArray()
    }

    /**
     * Convert a settled hand (counts sum = [tileTypes].size) into a [QuizContent] whose
     * correct options are the three tiles of the hand's single sequence shape.
     */
    private fun handToSequenceTileSelect(tileTypes: IntArray): QuizContent {
        require(tileTypes.isNotEmpty()) { "empty hand" }
        for (t in tileTypes) {
            require(t in 0..33) { "tile type out of range: $t" }
        }
        val counts = IntArray(34)
        for (t in tileTypes) counts[t]++
        val shapes = sequenceShapesPresent(counts)
        require(shapes.size == 1) { "hand must have exactly one sequence shape, got ${shapes.size}" }
        val shape = shapes[0]
        // Inverts the shape code suit * 7 + start: shape 9 gives suit 1, start 2, tiles 11, 12,
        // 13.
        val suit = shape / 7
        val start = shape % 7
        val base = suit * 9
        val sequenceTypes = setOf(base + start, base + start + 1, base + start + 2)
        for (t in sequenceTypes) {
            require(counts[t] == 1) { "sequence rank $t must appear once for unique selection" }
        }
        // Option ids are positions in the hand, so duplicate tile types still get distinct ids.
        val options = tileTypes.mapIndexed { index, type ->
            QuizOption(id = index.toString(), tileType = type)
        }
        val correctIds = options
            .filter { it.tileType in sequenceTypes }
            .map { it.id }
            .toSet()
        // Three ids follow from each sequence rank appearing exactly once.
        require(correctIds.size == 3) { "expected 3 sequence tiles, got ${correctIds.size}" }
        return QuizContent(options, correctIds)
    }

    /**
     * Convert a settled hand (counts sum = [tileTypes].size) into a [QuizContent] whose
     * correct options are the tiles for which [correctIf] holds.
     */
    private fun tileSelectFromHand(tileTypes: IntArray, correctIf: (Int) -> Boolean): QuizContent {
        require(tileTypes.isNotEmpty()) { "empty hand" }
        for (t in tileTypes) {
            require(t in 0..33) { "tile type out of range: $t" }
        }
        val options = tileTypes.mapIndexed { index, type ->
            QuizOption(id = index.toString(), tileType = type)
        }
        val correctIds = options
            .filter { correctIf(it.tileType!!) }
            .map { it.id }
            .toSet()
        // A hand with no matching tile is rejected, since the question would have no correct
        // answer.
        require(correctIds.isNotEmpty()) { "hand has no correct tiles" }
        return QuizContent(options, correctIds)
    }

    private fun fullShuffledWall(rng: Random): IntArray {
        // Each of the 34 types appears four times: index / 4 gives 0,0,0,0,1,...,33.
        val wall = IntArray(136) { it / 4 }
        // Fisher-Yates shuffle: j ranges over 0..i, so each ordering is equally likely given a
        // uniform rng.
        for (i in wall.lastIndex downTo 1) {
            val j = rng.nextInt(i + 1)
            val tmp = wall[i]
            wall[i] = wall[j]
            wall[j] = tmp
        }
        return wall
    }
}
