/*
 * Runs a flat Monte-Carlo search on a background daemon thread to rate each root choice for the
 * human seat, and publishes snapshots that another thread can poll with snapshot(). start()
 * applies each choice once to a copy of the live state, scores the choices that end the game at
 * once, then launches the worker. The worker gives each remaining arm a fixed warm-up of playouts
 * and then picks arms by UCB until stopped. Each playout copies the arm's post-choice state,
 * redraws hidden tiles with UnknownTileDeterminizer and plays to the end with a runner built on
 * engine.clone().
 */
package valtaren.zungjunggame.hints

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import valtaren.zungjunggame.engine.Choice
import valtaren.zungjunggame.engine.GameState
import valtaren.zungjunggame.engines.DefaultEngine
import valtaren.zungjunggame.engines.PlayingEngine
import kotlin.math.ln
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * Background Monte-Carlo hint search with UCB selection over the root choices.
 * Playouts run on a clone of [engine].
 */
class UcbFlatMcHintSearch(
    private val engine: PlayingEngine = DefaultEngine(),
    private val explorationC: Double = DEFAULT_EXPLORATION_C,
    private val initialPlayoutsPerArm: Int = INITIAL_PLAYOUTS_PER_ARM
) {
    /**
     * Polled by the worker between playouts, so a stop takes effect once the current playout
     * finishes; it is cleared only after the worker is known to have ended.
     */
    @Volatile private var stopRequested = false
    private var worker: Thread? = null

    private val publishLock = Any()
    private var published: McHintSnapshot? = null

    /**
     * Written by start() before the worker launches and afterwards updated only by the worker;
     * Thread.start makes those writes visible to it.
     */
    private var rootAfterChoice: Array<GameState> = emptyArray()
    private var choices: Array<Choice> = emptyArray()
    private var arms: Array<McHintArmStats> = emptyArray()
    private var totalPlayouts: Int = 0

    val isRunning: Boolean
        get() = worker?.isAlive == true

    fun start(
        liveState: GameState,
        rootChoices: List<Choice>,
        humanSeat: Int,
        rngSeed: Long = Random.nextLong()
    ) {
        // An earlier worker must finish before the per-search arrays are swapped, since it reads
        // them without locking. The join in stop() is bounded, so a worker that outlives the
        // timeout is waited for here until it ends.
        stop()
        // A worker still present here outlived stop()'s 2000 ms join; if this wait is interrupted,
        // the interrupt flag is restored and no new search starts.
        worker?.let {
            try {
                it.join()
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                return
            }
            worker = null
            stopRequested = false
        }
        // With no choices, or when workerSupportedOn rejects the platform (only WebGL), any old
        // snapshot is cleared and no worker starts, so snapshot() returns null.
        if (rootChoices.isEmpty() || !workerSupported()) {
            synchronized(publishLock) { published = null }
            return
        }
        stopRequested = false
        val rootState = liveState.copy()
        val choiceArr = rootChoices.toTypedArray()
        val armArr = Array(choiceArr.size) { McHintArmStats() }
        val afterArr = Array(choiceArr.size) { GameState() }
        val determinizer = UnknownTileDeterminizer()
        val runner = McPlayoutRunner(engine.clone())
        val work = GameState()
        val rng = Random(rngSeed)
        // Choices that end the game are scored once here, on the caller thread with engine itself,
        // and never get playouts.
        val terminalScorer = McPlayoutRunner(engine)
        for (i in choiceArr.indices) {
            afterArr[i].copyFrom(rootState)
            afterArr[i].applyChoice(choiceArr[i])
            if (afterArr[i].isTerminal) {
                armArr[i].terminalRoot = true
                val r = terminalScorer.terminalResult(afterArr[i], humanSeat)
                armArr[i].record(r.scoreDelta, r.won, r.handValue)
            }
        }
        choices = choiceArr
        arms = armArr
        rootAfterChoice = afterArr
        // Each terminal root already holds one recorded result, so the counter starts at their
        // number, not zero.
        totalPlayouts = arms.count { it.terminalRoot }
        publishSnapshot()
        val t = Thread({ runSearch(humanSeat, determinizer, runner, work, rng) }, "ucb-mc-hint")
        t.isDaemon = true
        t.start()
        worker = t
    }

    fun stop() {
        stopRequested = true
        worker?.let {
            try {
                it.join(JOIN_TIMEOUT_MS)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }
        // A worker still alive after the timeout keeps worker and stopRequested set, so it still
        // sees the stop and start() can wait for it.
        if (worker?.isAlive == true) return
        worker = null
        stopRequested = false
    }

    fun snapshot(): McHintSnapshot? = synchronized(publishLock) { published }

    fun clearSnapshot() {
        synchronized(publishLock) { published = null }
    }

    private fun workerSupported(): Boolean =
        workerSupportedOn(Gdx.app?.type)

    private fun runSearch(
        humanSeat: Int,
        determinizer: UnknownTileDeterminizer,
        runner: McPlayoutRunner,
        work: GameState,
        rng: Random
    ) {
        val n = arms.size
        if (n == 0) return

        // Warm-up in index order: three non-terminal arms with the default of 10 give 30 playouts
        // before UCB selection begins.
        for (i in 0 until n) {
            if (stopRequested) break
            if (arms[i].terminalRoot) continue
            repeat(initialPlayoutsPerArm) {
                // Because repeat is inline, return leaves runSearch without publishing the partial
                // warm-up, whereas the break above still publishes.
                if (stopRequested) return
                runOnePlayout(i, humanSeat, determinizer, runner, work, rng)
            }
        }
        publishSnapshot()

        var lastPublishNs = System.nanoTime()
        while (!stopRequested) {
            // Null means every arm is a terminal root, so nothing is left to sample.
            val armIndex = selectUcbArm() ?: break
            runOnePlayout(armIndex, humanSeat, determinizer, runner, work, rng)
            val now = System.nanoTime()
            if (now - lastPublishNs >= PUBLISH_MIN_INTERVAL_NS) {
                publishSnapshot()
                lastPublishNs = now
            }
        }
        publishSnapshot()
    }

    private fun runOnePlayout(
        armIndex: Int,
        humanSeat: Int,
        determinizer: UnknownTileDeterminizer,
        runner: McPlayoutRunner,
        work: GameState,
        rng: Random
    ) {
        // work is reused for every playout, and each time it is overwritten from the arm's fixed
        // post-choice state before the hidden tiles are redrawn.
        work.copyFrom(rootAfterChoice[armIndex])
        determinizer.determinize(work, humanSeat, rng)
        val r = runner.runToTerminal(work, humanSeat, rng)
        arms[armIndex].record(r.scoreDelta, r.won, r.handValue)
        totalPlayouts++
    }

    private fun selectUcbArm(): Int? {
        val n = arms.size
        // Clamped to 1 so ln stays finite. Unsampled arms score infinity, and strict > keeps the
        // lowest index on ties. With the default C of 1415, 100 total playouts and 10 on an arm,
        // the bonus is 1415·sqrt(ln 100 / 10) ≈ 1415·0.679 ≈ 960, added to that arm's average
        // delta.
        val nTotal = totalPlayouts.coerceAtLeast(1)
        val logN = ln(nTotal.toDouble())
        var bestArm = -1
        var bestScore = Double.NEGATIVE_INFINITY
        for (i in 0 until n) {
            if (arms[i].terminalRoot) continue
            val ni = arms[i].n
            val score = if (ni == 0) {
                Double.POSITIVE_INFINITY
            } else {
                val exploit = arms[i].avgDelta()
                val explore = explorationC * sqrt(logN / ni)
                exploit + explore
            }
            if (score > bestScore) {
                bestScore = score
                bestArm = i
            }
        }
        return bestArm.takeIf { it >= 0 }
    }

    private fun publishSnapshot() {
        val armSnaps = arms.indices.map { i ->
            val a = arms[i]
            McHintArmSnapshot(
                choice = choices[i],
                n = a.n,
                avgDelta = a.avgDelta(),
                winRate = a.winRate(),
                avgHandValueWon = a.avgHandValueWon(),
                terminalRoot = a.terminalRoot
            )
        }
        val best = computeBestIndices(arms)
        val snap = McHintSnapshot(armSnaps, totalPlayouts, best)
        synchronized(publishLock) { published = snap }
    }

    companion object {
        const val DEFAULT_EXPLORATION_C = 1415.0
        const val INITIAL_PLAYOUTS_PER_ARM = 10
        private const val JOIN_TIMEOUT_MS = 2000L
        private const val PUBLISH_MIN_INTERVAL_NS = 200_000_000L

        internal fun workerSupportedOn(appType: Application.ApplicationType?): Boolean =
            appType != Application.ApplicationType.WebGL

        /**
         * Returns every arm tied for the highest average delta and skips arms with no results, so
         * the result is empty if no arm has any. Averages are compared by cross-multiplying sums
         * and counts instead of dividing: sums of 300 over 3 and 200 over 2 give 200·3 − 300·3/3·2
         * = 0, a tie. A strictly better arm resets the tie list.
         */
        internal fun computeBestIndices(arms: Array<McHintArmStats>): IntArray {
            var bestI = -1
            val ties = ArrayList<Int>(4)
            for (i in arms.indices) {
                val a = arms[i]
                if (a.n == 0) continue
                if (bestI < 0) {
                    bestI = i
                    ties.clear()
                    ties.add(i)
                    continue
                }
                val b = arms[bestI]
                val cmp = a.sumDelta * b.n - b.sumDelta * a.n
                when {
                    cmp > 0L -> {
                        bestI = i
                        ties.clear()
                        ties.add(i)
                    }
                    cmp == 0L -> ties.add(i)
                }
            }
            return ties.toIntArray()
        }
    }
}
