/*
 * Simulates rectangular tiles sliding on a bounded table as 2D rigid bodies, with up to a set
 * number of hands that can hold small groups of tiles and drag them as rigid, infinitely heavy
 * groups. Callers lay tiles out with a setup method, grip and move groups through the hand
 * methods, and call step with frame time; step turns that time into fixed-size subStep calls. Each
 * substep detects contacts into a pooled list, solves velocity impulses, integrates, then pushes
 * overlapping tiles apart and clamps them to the table. Held tiles are marked kinematic and carry
 * the index of their hand in grippedBy, which the solver, contact detection and bounds code all
 * read.
 */
package valtaren.zungjunggame.shuffle

import valtaren.zungjunggame.platform.newRandom
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * Impulse rigid-body simulation of tiles being shuffled on a table.
 *
 * Pipeline per fixed substep:
 * 1. Surface friction → integrate velocities
 * 2. Apply hand grip kinematics (moving group hold)
 * 3. Broadphase spatial hash → OBB SAT contacts
 * 4. Sequential impulses (normal + tangent Coulomb friction)
 * 5. Integrate positions
 * 6. Baumgarte positional correction + geometry resolution
 * 7. Sleep logic
 *
 * Variable-dt entry [step] accumulates real time, runs up to [ShuffleSolverSchedule.maxSubSteps] substeps.
 */
class TileShuffleSim(
    val config: ShuffleSimConfig = ShuffleSimConfig.DEFAULT,
    tileCount: Int = 136,
    maxHands: Int = 1,
) {

    /**
     * Negative counts become zero, and step returns at once when there are no tiles.
     */
    val tileCount: Int = tileCount.coerceAtLeast(0)

    /**
     * Each tile starts with id equal to its index and type equal to index / 4, so four tiles share
     * each type; with 136 tiles the types run 0..33.
     */
    val tiles: Array<ShuffleTileBody> = Array(this.tileCount) { ShuffleTileBody(id = it, type = it / 4) }
    val hands: Array<ShuffleHand> = Array(maxHands.coerceAtLeast(0)) { ShuffleHand() }

    /**
     * contacts is rebuilt by detectContacts on each substep and again in each resolveGeometry
     * pass. Spent Contact objects move to contactPool and obtainContact reuses them, so
     * steady-state stepping does not allocate contacts.
     */
    private val contacts = ArrayList<Contact>(512)
    private val contactPool = ArrayList<Contact>(512)
    /**
     * grid maps packed cell keys to lists of tile indices; clearGrid returns the lists to
     * gridListPool for reuse on the next broadphase build.
     */
    private val grid = HashMap<Long, ArrayList<Int>>(256)
    private val gridListPool = ArrayList<ArrayList<Int>>(256)
    /**
     * Holds the packed (low, high) index pairs already tested in the current tile-tile detection
     * pass.
     */
    private val pairSeen = HashSet<Long>(1024)

    /**
     * Filled by fillCorners and read right after it; every call overwrites them, so corner data is
     * only valid until the next fillCorners call.
     */
    private val cornerX = FloatArray(4)
    private val cornerY = FloatArray(4)
    private val supportScratch = FloatArray(2)

    /**
     * clusterScratch is the default output of pickCompactCluster, so a caller relying on the
     * default must copy the indices before the next call. freeScratch collects free tile indices
     * and has at least 136 slots.
     */
    private val clusterScratch = IntArray(10)
    private val freeScratch = IntArray(136.coerceAtLeast(tileCount))
    /**
     * Simulated time not yet consumed by fixed substeps; both setup methods and a budget cut reset
     * it to zero.
     */
    private var accumulator = 0f

    /** Last [step] diagnostics. */
    var lastStepSubsteps: Int = 0
        private set

    /**
     * Wall-clock milliseconds spent inside the last step call, covering all of its substeps.
     */
    var lastStepMs: Float = 0f
        private set

    /**
     * True when the last step stopped before using up the accumulator because the time budget ran
     * out.
     */
    var lastStepBudgetCut: Boolean = false
        private set

    /**
     * Contact count left by the last substep, which is the count from the final detection inside
     * resolveGeometry.
     */
    var lastContactCount: Int = 0
        private set

    // Packs grid cell coordinates into one map key
    private fun cellKey(gx: Int, gy: Int): Long = (gx.toLong() shl 32) xor (gy.toLong() and 0xffffffffL)

    /**
     * One contact between tile bodyA and either tile bodyB or a table wall when bodyB is -1. The
     * normal points from A to B, or into the table for walls. rax/ray and rbx/rby are lever arms
     * from the body centers to the contact point. massN and massT are effective masses along the
     * normal and tangent, bias is the Baumgarte velocity term, and jnAcc/jtAcc hold the impulses
     * accumulated over the solver iterations.
     */
    private class Contact(
        var bodyA: Int = 0,
        var bodyB: Int = -1,  // -1 = wall
        var px: Float = 0f, var py: Float = 0f,
        var nx: Float = 0f, var ny: Float = 0f,
        var penetration: Float = 0f,
        var rax: Float = 0f, var ray: Float = 0f,
        var rbx: Float = 0f, var rby: Float = 0f,
        var massN: Float = 0f, var massT: Float = 0f,
        var bias: Float = 0f,
        var jnAcc: Float = 0f, var jtAcc: Float = 0f,
    ) {
        // Because contacts are pooled, this zeroes every derived and accumulated field left from
        // earlier use; solveContacts recomputes the lever arms, masses and bias, and accumulated
        // impulses start at zero each substep.
        fun set(
            bodyA: Int,
            bodyB: Int,
            px: Float,
            py: Float,
            nx: Float,
            ny: Float,
            penetration: Float,
        ) {
            this.bodyA = bodyA
            this.bodyB = bodyB
            this.px = px
            this.py = py
            this.nx = nx
            this.ny = ny
            this.penetration = penetration
            rax = 0f
            ray = 0f
            rbx = 0f
            rby = 0f
            massN = 0f
            massT = 0f
            bias = 0f
            jnAcc = 0f
            jtAcc = 0f
        }
    }

    // ── Setup ────────────────────────────────────────────────────────────────

    /**
     * Lay tiles out in a centered grid of [cols] columns separated by [gap],
     * with optional position / angle jitter, then clamp them inside the table.
     */
    fun setupPackedGrid(
        cols: Int = 17,
        gap: Float = 0.040f,
        angleJitter: Float = 0f,
        positionJitter: Float = 0f,
        rng: Random = newRandom(),
    ) {
        val tw = config.tileWidth
        val tl = config.tileLength
        val cellW = tw + gap
        val cellH = tl + gap
        // Ceiling division. With 136 tiles and 17 columns this gives (136 + 16) / 17 = 8 rows, and
        // with 18 columns it gives 8 rows with the last one partly filled.
        val rows = (tileCount + cols - 1) / cols
        // Centers the grid on the table center. With 17 columns the first column sits 8 cell
        // widths left of center and the last one 8 to the right.
        val originX = config.tableCenterX - (cols - 1) * cellW * 0.5f
        val originY = config.tableCenterY - (rows - 1) * cellH * 0.5f

        for (i in 0 until tileCount) {
            val col = i % cols
            val row = i / cols
            tiles[i].apply {
                id = i
                type = i / 4
                var px = originX + col * cellW
                var py = originY + row * cellH
                if (positionJitter > 0f) {
                    // Each jitter is uniform in [-positionJitter, +positionJitter] per axis, and
                    // angle jitter works the same way in radians.
                    px += (rng.nextFloat() * 2f - 1f) * positionJitter
                    py += (rng.nextFloat() * 2f - 1f) * positionJitter
                }
                var ang = 0f
                if (angleJitter > 0f) {
                    ang = (rng.nextFloat() * 2f - 1f) * angleJitter
                }
                setPose(px, py, ang)
                setVelocity(0f, 0f, 0f)
                awake = true
                sleepTimer = 0f
                clearForces()
            }
        }
        // Clamps centers by half extents after jitter, so a grid wider than the table is squeezed
        // against the edges, and the contact passes then separate any overlaps.
        clampAllInsideTable()
        // Drops leftover time so the next step does not run substeps that belong to the previous
        // layout.
        accumulator = 0f
    }

    /** Restore exact poses; ids become 0..n-1, types and angles come from the optional parallel arrays. */
    fun setupFromPoses(
        xs: FloatArray,
        ys: FloatArray,
        thetas: FloatArray? = null,
        types: IntArray? = null,
    ) {
        // Arrays may be longer than tileCount, and extra entries are ignored. Missing thetas
        // entries default to 0, and missing types entries keep the tile's current type.
        require(xs.size >= tileCount && ys.size >= tileCount) { "Need at least $tileCount poses" }
        for (i in 0 until tileCount) {
            tiles[i].apply {
                id = i
                if (types != null && i < types.size) type = types[i]
                setPose(xs[i], ys[i], if (thetas != null && i < thetas.size) thetas[i] else 0f)
                setVelocity(0f, 0f, 0f)
                awake = true
                sleepTimer = 0f
                clearForces()
            }
        }
        accumulator = 0f
    }

    /**
     * Releases every held group, passing on hand velocity as usual, then deactivates each hand. It
     * then clears the kinematic flag and grippedBy on every tile, including tiles not in a current
     * grip.
     */
    fun clearHands() {
        for (hi in hands.indices) {
            if (hands[hi].hasGrip) releaseGrip(hi)
            hands[hi].deactivate()
        }
        clearAllKinematicFlags()
    }

    /**
     * Grip the first [count] of [indices] as a rigid group held by hand [handIndex].
     * Relative offsets are snapshotted at grip time.
     */
    fun gripTiles(handIndex: Int, indices: IntArray, count: Int = indices.size): Int {
        require(handIndex in hands.indices) { "hand index $handIndex out of range" }
        val hand = hands[handIndex]
        // Regripping with the same hand first frees its old group, so those tiles are no longer
        // kinematic and can be picked again in this call.
        if (hand.hasGrip) releaseGrip(handIndex)

        // The hand has at most 10 grip slots, so at most the first 10 entries of indices are
        // considered.
        val n = count.coerceIn(0, minOf(indices.size, 10))
        if (n <= 0) return 0

        // Centroid for hand placement
        var cx = 0f
        var cy = 0f
        var used = 0
        for (i in 0 until n) {
            val ti = indices[i]
            // Out-of-range indices and tiles that are already kinematic, such as tiles held by
            // another hand, are skipped both here and when slots are filled.
            if (ti !in 0 until tileCount) continue
            val t = tiles[ti]
            if (t.kinematic) continue
            cx += t.x
            cy += t.y
            used++
        }
        if (used == 0) return 0
        val inv = 1f / used
        cx *= inv
        cy *= inv

        // The hand is placed on the centroid with zero velocity, and offsets are measured from it,
        // so gripping does not move any tile.
        hand.setMotion(cx, cy, 0f, 0f)
        var slot = 0
        for (i in 0 until n) {
            if (slot >= 10) break
            val ti = indices[i]
            if (ti !in 0 until tileCount) continue
            val t = tiles[ti]
            if (t.kinematic) continue
            // A repeated index fills only one slot, because its first occurrence marks the tile
            // kinematic and later ones are skipped.
            hand.setGripSlot(slot, ti, t.x - cx, t.y - cy, t.theta)
            t.kinematic = true
            t.grippedBy = handIndex
            t.awake = true
            t.sleepTimer = 0f
            t.vx = 0f
            t.vy = 0f
            t.omega = 0f
            slot++
        }
        hand.finalizeGripCount(slot)
        // Returns the number of tiles actually held, which is 0 when none of the entries were
        // usable.
        return slot
    }

    /** Set a hand's position and velocity. */
    fun setHandMotion(handIndex: Int, x: Float, y: Float, vx: Float = 0f, vy: Float = 0f) {
        require(handIndex in hands.indices) { "hand index $handIndex out of range" }
        // Held tiles follow this pose and velocity when applyGripKinematics next runs inside
        // subStep.
        hands[handIndex].setMotion(x, y, vx, vy)
    }

    fun releaseHand(handIndex: Int) {
        // Released tiles keep the hand velocity scaled by releaseVelocityKeep; the hand is then
        // deactivated.
        require(handIndex in hands.indices) { "hand index $handIndex out of range" }
        if (hands[handIndex].hasGrip) releaseGrip(handIndex)
        hands[handIndex].deactivate()
    }

    /**
     * Auto-select a compact pile around the free tile farthest from the table center.
     * Greedy nearest neighbors within the neighbor radius, capped at [maxCount] (≤10).
     */
    fun pickCompactCluster(maxCount: Int = config.strokeGripMax, out: IntArray = clusterScratch): Int {
        // The requested size is kept between 1 and the smaller of the out array's length and 10.
        val wantMax = maxCount.coerceIn(1, minOf(out.size, 10))
        var nFree = 0
        for (i in 0 until tileCount) {
            // Free means not kinematic, so sleeping tiles are candidates while tiles held by any
            // hand are not.
            if (!tiles[i].kinematic && nFree < freeScratch.size) {
                freeScratch[nFree] = i
                nFree++
            }
        }
        if (nFree == 0) return 0
        if (nFree == 1) {
            out[0] = freeScratch[0]
            return 1
        }

        val cx = config.tableCenterX
        val cy = config.tableCenterY
        // The seed is the free tile farthest from the table center. Because the comparison is
        // strict, ties keep the lowest index.
        var seedFi = 0
        var bestD2 = -1f
        for (fi in 0 until nFree) {
            val ti = freeScratch[fi]
            val t = tiles[ti]
            val dx = t.x - cx
            val dy = t.y - cy
            val d2 = dx * dx + dy * dy
            if (d2 > bestD2) {
                bestD2 = d2
                seedFi = fi
            }
        }

        val seed = freeScratch[seedFi]
        val seedBody = tiles[seed]
        // Only tiles within this radius of the seed can join the cluster.
        val neighborR = maxOf(config.tileLength, config.tileWidth) * config.clusterNeighborScale
        val neighborR2 = neighborR * neighborR

        out[0] = seed
        var count = 1
        // Each round adds the remaining free tile nearest to the seed itself, not to the growing
        // cluster. The result is therefore the seed plus up to wantMax - 1 in-radius tiles in
        // order of increasing distance. The loop ends early once no unchosen tile is within the
        // radius, so the result can be 1.
        while (count < wantMax) {
            var bestTi = -1
            var bestNear = Float.MAX_VALUE
            for (fi in 0 until nFree) {
                val ti = freeScratch[fi]
                if (ti == seed) continue
                var already = false
                // This linear membership scan stays cheap because the cluster never exceeds 10
                // entries.
                for (s in 0 until count) {
                    if (out[s] == ti) {
                        already = true
                        break
                    }
                }
                if (already) continue
                val t = tiles[ti]
                val dx = t.x - seedBody.x
                val dy = t.y - seedBody.y
                val d2 = dx * dx + dy * dy
                if (d2 <= neighborR2 && d2 < bestNear) {
                    bestNear = d2
                    bestTi = ti
                }
            }
            if (bestTi < 0) break
            out[count++] = bestTi
        }
        return count
    }

    /** Centroid of all non-kinematic tiles into [out]; false when no tile is free. */
    fun freeTilesCenterOfMass(out: FloatArray): Boolean {
        require(out.size >= 2) { "out needs at least 2 slots" }
        var sx = 0f
        var sy = 0f
        var n = 0
        for (i in 0 until tileCount) {
            val t = tiles[i]
            if (t.kinematic) continue
            sx += t.x
            sy += t.y
            n++
        }
        if (n == 0) return false
        // Sleeping tiles count, and held tiles are excluded.
        out[0] = sx * (1f / n)
        out[1] = sy * (1f / n)
        return true
    }

    // ── Step ─────────────────────────────────────────────────────────────────

    /**
     * Variable-dt entry. Accumulates [dt] and runs fixed substeps (max [ShuffleSolverSchedule.maxSubSteps]).
     */
    fun step(dt: Float) {
        // A non-positive dt leaves the accumulator unchanged; the diagnostics are zeroed except
        // lastContactCount.
        if (dt <= 0f || tileCount == 0) {
            lastStepSubsteps = 0
            lastStepMs = 0f
            lastStepBudgetCut = false
            return
        }
        val t0 = System.nanoTime()
        val schedule = config.schedule
        val h = schedule.fixedDt
        val maxSub = schedule.maxSubSteps
        // A budget of zero or less disables the time check.
        val budgetNs = if (schedule.stepTimeBudgetMs > 0f) {
            (schedule.stepTimeBudgetMs * 1_000_000f).toLong()
        } else {
            Long.MAX_VALUE
        }
        // Cap accumulated time so leftover frame debt never exceeds maxSub substeps.
        accumulator = minOf(accumulator + dt, h * maxSub)
        var steps = 0
        var budgetCut = false
        // For example, with h = 0.01 and maxSub = 4, the accumulator is capped at 0.04. A dt of
        // 0.025 from zero runs 2 substeps and leaves 0.005 for the next call, while a 0.5 s hitch
        // still runs only 4 substeps.
        while (accumulator >= h && steps < maxSub) {
            // The budget is checked only after the first substep, so any call with at least h of
            // accumulated time runs at least one substep.
            if (steps > 0 && budgetNs < Long.MAX_VALUE && System.nanoTime() - t0 >= budgetNs) {
                budgetCut = true
                break
            }
            subStep(h)
            accumulator -= h
            steps++
        }
        if (budgetCut) {
            // Drop remainder so next frame starts fresh.
            accumulator = 0f
        }
        lastStepSubsteps = steps
        lastStepBudgetCut = budgetCut
        // This includes the time spent on the early-exit check and bookkeeping, not only the
        // substeps.
        lastStepMs = (System.nanoTime() - t0) / 1_000_000f
    }

    /** Single deterministic substep (called by [step] after accumulator). */
    fun subStep(dt: Float) {
        // Only angular damping is applied here. The linear and angular surface stop runs inside
        // integrateVelocities after forces are added.
        applySurfaceFriction()
        integrateVelocities(dt)
        // Places held tiles at their hand pose before detection, so contacts see where the group
        // is this substep.
        applyGripKinematics()
        detectContacts()
        // Runs before the solver, so tiles released here are treated as dynamic when their
        // impulses are solved in the same substep.
        releaseConflictingGrips()
        solveContacts(dt)
        // Speeds are capped before positions integrate, so one substep cannot move a free tile
        // farther than the cap times dt.
        clampFreeTileSpeeds()
        integratePositions(dt)
        positionalCorrection()
        // Re-snaps held tiles to the hand pose and velocity after the solver and corrections, so
        // geometry resolution works from the group's exact held layout.
        applyGripKinematics()
        // Re-detects contacts on the corrected positions, so contacts and lastContactCount below
        // reflect this final detection.
        resolveGeometry()
        updateSleep(dt)
        // Forces apply for a single substep; anything wanting a sustained push must add it again
        // before each substep.
        for (t in tiles) t.clearForces()
        lastContactCount = contacts.size
    }

    // ── Diagnostics ──────────────────────────────────────────────────────────

    fun awakeCount(): Int = tiles.count { it.awake }

    /**
     * Every tile counts, including held tiles moving with their hand; sleeping tiles add zero
     * because sleeping zeroes their velocities.
     */
    fun kineticEnergy(): Float {
        var e = 0f
        val m = config.mass
        val i = config.inertia
        for (t in tiles) e += 0.5f * m * t.speedSq() + 0.5f * i * t.omega * t.omega
        return e
    }

    // ── Grip kinematics ──────────────────────────────────────────────────────

    /** Release both grips when tiles held by two different hands touch. */
    private fun releaseConflictingGrips() {
        // Needs at least two hands, since a single hand's own tiles are never turned into
        // contacts.
        if (contacts.isEmpty() || hands.size < 2) return
        for (c in contacts) {
            if (c.bodyB < 0) continue // wall
            val a = tiles[c.bodyA]
            val b = tiles[c.bodyB]
            // Only contacts between two held tiles matter here, and the detector already skipped
            // pairs held by the same hand, so any pair reaching the check below belongs to two
            // different hands.
            if (!a.kinematic || !b.kinematic) continue
            val ha = a.grippedBy
            val hb = b.grippedBy
            if (ha >= 0 && hb >= 0 && ha != hb) {
                if (hands[ha].hasGrip) releaseGrip(ha)
                if (hands[hb].hasGrip) releaseGrip(hb)
            }
        }
    }

    /**
     * Each held tile leaves with the hand velocity scaled by releaseVelocityKeep and no spin; for
     * example, a keep factor of 0.5 and a hand vx of 2 give the tile vx 1. Tiles are woken so they
     * take part in the next substep.
     */
    private fun releaseGrip(handIndex: Int) {
        val hand = hands[handIndex]
        for (s in 0 until hand.gripCount) {
            val ti = hand.gripTiles[s]
            if (ti !in 0 until tileCount) continue
            val t = tiles[ti]
            t.vx = hand.vx * config.releaseVelocityKeep
            t.vy = hand.vy * config.releaseVelocityKeep
            t.omega = 0f
            t.kinematic = false
            t.grippedBy = -1
            t.awake = true
            t.sleepTimer = 0f
        }
        hand.clearGrip()
    }

    /**
     * Overwrites pose and velocity of every held tile from the hand and its grip slot offsets, and
     * restores the kinematic flag and owner. Held tiles therefore never drift from the group
     * layout snapshotted at grip time, and never rotate relative to it.
     */
    private fun applyGripKinematics() {
        for (hi in hands.indices) {
            val hand = hands[hi]
            if (!hand.hasGrip) continue
            for (s in 0 until hand.gripCount) {
                val ti = hand.gripTiles[s]
                if (ti !in 0 until tileCount) continue
                val t = tiles[ti]
                t.x = hand.x + hand.gripOx[s]
                t.y = hand.y + hand.gripOy[s]
                t.theta = hand.gripTheta[s]
                t.vx = hand.vx
                t.vy = hand.vy
                t.omega = 0f
                t.kinematic = true
                t.grippedBy = hi
                t.awake = true
                t.sleepTimer = 0f
            }
        }
    }

    private fun clearAllKinematicFlags() {
        for (t in tiles) {
            t.kinematic = false
            t.grippedBy = -1
        }
    }

    // ── Physics pipeline ─────────────────────────────────────────────────────

    private fun applySurfaceFriction() {
        // Adds a damping torque against spin for awake free tiles; it accumulates with any torque
        // already applied before clearForces runs.
        val cW = config.angularDamping
        for (t in tiles) {
            if (!t.awake || t.kinematic) continue
            t.torque += -cW * t.omega
        }
    }

    /**
     * Uses the force and torque accumulated since the last clearForces; sleeping and held tiles
     * are skipped.
     */
    private fun integrateVelocities(dt: Float) {
        val invM = config.invMass
        val invI = config.invInertia
        for (t in tiles) {
            if (!t.awake || t.kinematic) continue
            t.vx += t.fx * invM * dt
            t.vy += t.fy * invM * dt
            t.omega += t.torque * invI * dt
        }
        applySurfaceVelocityStop(dt)
    }

    /**
     * Explicit Coulomb surface stop.
     * Reduces linear speed by a_stop * dt and spin toward zero each substep.
     */
    private fun applySurfaceVelocityStop(dt: Float) {
        if (dt <= 0f) return
        val mu = config.surfaceMuK
        if (mu <= 0f) return
        val g = config.gravity
        val invI = config.invInertia
        val l = maxOf(config.tileLength, config.tileWidth)
        // The stopping deceleration is the larger of the Coulomb value mu * g and a floor
        // proportional to tile size, so small tiles still stop within a bounded time.
        val aStop = maxOf(
            mu * g,
            config.surfaceStopAccelScale * l,
        )
        val dv = aStop * dt
        // Moment arm for spin friction; angular stop has a fixed floor
        val rSpin = 0.28f * l
        // The spin reduction per substep comes from friction torque at the moment arm, but is
        // never less than 12 per unit of simulated time.
        val dw = maxOf(mu * g * rSpin * invI * dt, 12f * dt)

        val linSnap = config.linearSleepEpsilon
        val angSnap = config.angularSleepEpsilon
        for (t in tiles) {
            if (!t.awake || t.kinematic) continue
            val sp = sqrt(t.speedSq())
            // Speed snaps to zero when it is below one substep's deceleration or the sleep
            // threshold, so friction only slows a tile and never reverses it.
            if (sp <= dv || sp <= linSnap) {
                t.vx = 0f
                t.vy = 0f
            } else {
                // Scaling keeps the direction and subtracts dv from the magnitude. For example,
                // speed 0.5 and dv 0.1 give s = 0.8 and a new speed of 0.4.
                val s = (sp - dv) / sp
                t.vx *= s
                t.vy *= s
            }
            val w = t.omega
            val aw = abs(w)
            if (aw <= dw || aw <= angSnap) {
                t.omega = 0f
            } else {
                t.omega = w - if (w >= 0f) dw else -dw
            }
        }
    }

    private fun integratePositions(dt: Float) {
        for (t in tiles) {
            // Held tiles are not moved here; only applyGripKinematics and enforceHardTableBounds
            // move them.
            if (!t.awake || t.kinematic) continue
            t.x += t.vx * dt
            t.y += t.vy * dt
            t.theta += t.omega * dt
            // Keeps theta in [-pi, pi], since the sin and cos uses do not require it and it stops
            // the angle from growing without bound.
            if (t.theta > Math.PI.toFloat() || t.theta < -Math.PI.toFloat()) {
                t.theta = wrapAngle(t.theta)
            }
        }
    }

    /**
     * A free tile must stay under both thresholds for sleepTime of consecutive simulated time, and
     * any fast substep resets the timer. For example, a sleepTime of 0.5 with dt 0.01 needs 50
     * slow substeps in a row.
     */
    private fun updateSleep(dt: Float) {
        val lin = config.linearSleepEpsilon
        val ang = config.angularSleepEpsilon
        val need = config.sleepTime
        for (t in tiles) {
            if (!t.awake || t.kinematic) continue
            val slow = t.speedSq() <= lin * lin && abs(t.omega) <= ang
            if (slow) {
                t.sleepTimer += dt
                if (t.sleepTimer >= need) {
                    t.vx = 0f; t.vy = 0f; t.omega = 0f
                    t.awake = false
                    t.sleepTimer = 0f
                }
            } else {
                t.sleepTimer = 0f
            }
        }
    }

    /**
     * Held tiles get zero inverse mass and inertia, so the solver treats them as immovable and
     * pushes only the other body.
     */
    private fun invMassOf(t: ShuffleTileBody): Float = if (t.kinematic) 0f else config.invMass
    private fun invInertiaOf(t: ShuffleTileBody): Float = if (t.kinematic) 0f else config.invInertia

    // ── Contact detection ────────────────────────────────────────────────────

    private fun detectContacts() {
        // Old contacts go back to the pool first, so the list holds only this pass's walls
        // followed by tile pairs.
        recycleContacts()
        detectWallContacts()
        detectTileTileContacts()
    }

    private fun recycleContacts() {
        for (i in 0 until contacts.size) contactPool.add(contacts[i])
        contacts.clear()
    }

    private fun obtainContact(): Contact {
        return if (contactPool.isNotEmpty()) contactPool.removeAt(contactPool.size - 1) else Contact()
    }

    private fun addContact(a: Int, b: Int, px: Float, py: Float, nx: Float, ny: Float, penetration: Float) {
        val c = obtainContact()
        c.set(a, b, px, py, nx, ny, penetration)
        contacts.add(c)
    }

    /**
     * Tests the axis-aligned bounds of each tile's rotated corners against every table side
     * separately, so a tile in a corner can produce two wall contacts. Held and sleeping tiles are
     * also tested, and addWallContact wakes the sleeping ones.
     */
    private fun detectWallContacts() {
        val minX = config.tableMinX
        val maxX = config.tableMaxX
        val minY = config.tableMinY
        val maxY = config.tableMaxY
        val hx = config.halfWidth
        val hy = config.halfLength

        for (i in 0 until tileCount) {
            val t = tiles[i]
            fillCorners(t, hx, hy)
            var cMinX = cornerX[0]; var cMaxX = cornerX[0]
            var cMinY = cornerY[0]; var cMaxY = cornerY[0]
            for (k in 1 until 4) {
                cMinX = min(cMinX, cornerX[k]); cMaxX = max(cMaxX, cornerX[k])
                cMinY = min(cMinY, cornerY[k]); cMaxY = max(cMaxY, cornerY[k])
            }
            // The contact point lies on the wall line at the tile center's other coordinate,
            // clamped to the table, and the normal points into the table, here +x for the left
            // wall.
            if (cMinX < minX) {
                val depth = minX - cMinX
                val cy = clamp(t.y, minY, maxY)
                addWallContact(i, minX, cy, 1f, 0f, depth)
            }
            if (cMaxX > maxX) {
                val depth = cMaxX - maxX
                val cy = clamp(t.y, minY, maxY)
                addWallContact(i, maxX, cy, -1f, 0f, depth)
            }
            if (cMinY < minY) {
                val depth = minY - cMinY
                val cx = clamp(t.x, minX, maxX)
                addWallContact(i, cx, minY, 0f, 1f, depth)
            }
            if (cMaxY > maxY) {
                val depth = cMaxY - maxY
                val cx = clamp(t.x, minX, maxX)
                addWallContact(i, cx, maxY, 0f, -1f, depth)
            }
        }
    }

    private fun addWallContact(tileIndex: Int, px: Float, py: Float, nx: Float, ny: Float, penetration: Float) {
        // A wall contact wakes a sleeping tile so the solver and separation will move it back
        // inside.
        if (penetration <= 0f) return
        val t = tiles[tileIndex]
        if (!t.awake) t.awake = true
        addContact(tileIndex, -1, px, py, nx, ny, penetration)
    }

    private fun detectTileTileContacts() {
        buildBroadphase()
        pairSeen.clear()
        val cell = broadphaseCellSize()
        val invCell = 1f / cell
        val hx = config.halfWidth
        val hy = config.halfLength
        // Neighbor reach is 1.5 times the longer tile side. With broadphaseCellScale 1, reach /
        // cell = 1.5, which rounds up to 2, so a 5 by 5 block of cells is scanned around each
        // tile.
        val reach = maxOf(config.tileLength, config.tileWidth) * 1.5f
        val reachCells = maxOf(1, ceilToInt(reach * invCell))

        for (i in 0 until tileCount) {
            val a = tiles[i]
            val cx = floor(a.x * invCell).toInt()
            val cy = floor(a.y * invCell).toInt()
            for (oy in -reachCells..reachCells) {
                for (ox in -reachCells..reachCells) {
                    val nx = cx + ox
                    val ny = cy + oy
                    grid[cellKey(nx, ny)]?.let { bucket ->
                        for (j in bucket) {
                            // Only partners with a higher index are taken, so each unordered pair
                            // is considered from its lower index.
                            if (j <= i) continue
                            val key = packPair(i, j)
                            if (!pairSeen.add(key)) continue
                            val b = tiles[j]
                            // Pairs where both tiles sleep are skipped; one awake tile is enough
                            // for a test, and the SAT hit then wakes the sleeping one.
                            if (!a.awake && !b.awake) continue
                            // Tiles held by the same hand keep fixed offsets, so contacts between
                            // them are never generated.
                            if (a.kinematic && b.kinematic && a.grippedBy == b.grippedBy &&
                                a.grippedBy >= 0
                            ) continue
                            val dx = b.x - a.x
                            val dy = b.y - a.y
                            val maxR = config.tileLength + config.tileWidth
                            // For two rectangles the sum of circumscribed radii is sqrt(L² + W²),
                            // which never exceeds L + W, so this distance test never discards a
                            // truly overlapping pair.
                            if (dx * dx + dy * dy > maxR * maxR) continue
                            satObb(i, j, hx, hy)
                        }
                    }
                }
            }
        }
    }

    private fun broadphaseCellSize(): Float =
        maxOf(config.tileLength, config.tileWidth) * config.broadphaseCellScale

    /**
     * Each tile goes into the single cell containing its center; neighbors are found by scanning
     * surrounding cells, not by inserting tile extents.
     */
    private fun buildBroadphase() {
        clearGrid()
        val invCell = 1f / broadphaseCellSize()
        for (i in 0 until tileCount) {
            val t = tiles[i]
            val cx = floor(t.x * invCell).toInt()
            val cy = floor(t.y * invCell).toInt()
            // For example, cell (1, -1) packs to 0x1_FFFFFFFF, since the low 32 bits hold gy's bit
            // pattern and the high bits hold gx.
            val key = cellKey(cx, cy)
            val list = grid.getOrPut(key) { obtainGridList() }
            list.add(i)
        }
    }

    private fun clearGrid() {
        for (list in grid.values) {
            list.clear()
            gridListPool.add(list)
        }
        grid.clear()
    }

    private fun obtainGridList(): ArrayList<Int> {
        return if (gridListPool.isNotEmpty()) gridListPool.removeAt(gridListPool.size - 1)
        else ArrayList(4)
    }

    /**
     * OBB vs OBB separating axis theorem (contact manifold simplified to one point).
     * Normal points from A to B.
     */
    private fun satObb(ia: Int, ib: Int, hx: Float, hy: Float) {
        // With two rectangles in 2D, the two face axes of each box are the only candidate
        // separating axes. The axis with the smallest overlap gives the contact normal and depth,
        // and a single approximate contact point is built from support points.
        val a = tiles[ia]
        val b = tiles[ib]
        val cA = cos(a.theta); val sA = sin(a.theta)
        val cB = cos(b.theta); val sB = sin(b.theta)

        // Axes: A's right/forward, B's right/forward
        val axX = cA; val axY = sA
        val ayX = -sA; val ayY = cA
        val bxX = cB; val bxY = sB
        val byX = -sB; val byY = cB

        val dx = b.x - a.x
        val dy = b.y - a.y

        var minPen = Float.MAX_VALUE
        var nX = 0f
        var nY = 0f

        // Test 4 axes: a.x, a.y, b.x, b.y
        fun testAxis(ax: Float, ay: Float): Boolean {
            val len = sqrt(ax * ax + ay * ay)
            // A near-zero axis cannot separate anything, so it is treated as overlapping and left
            // out of the minimum.
            if (len < 1e-8f) return true
            val nx = ax / len
            val ny = ay / len
            // Project half-extents
            val ra = abs(nx * axX + ny * axY) * hx + abs(nx * ayX + ny * ayY) * hy
            val rb = abs(nx * bxX + ny * bxY) * hx + abs(nx * byX + ny * byY) * hy
            val dist = abs(dx * nx + dy * ny)
            // Overlap along the axis. For example, two axis-aligned tiles with hx = 1 and centers
            // 1.5 apart in x give ra = rb = 1 and pen = 0.5 on the x axis.
            val pen = ra + rb - dist
            if (pen < 0f) return false
            if (pen < minPen) {
                minPen = pen
                // Normal from A to B
                if (dx * nx + dy * ny < 0f) {
                    nX = -nx; nY = -ny
                } else {
                    nX = nx; nY = ny
                }
            }
            return true
        }

        // The pair is separated as soon as any axis shows a gap, and then no contact is recorded.
        if (!testAxis(axX, axY)) return
        if (!testAxis(ayX, ayY)) return
        if (!testAxis(bxX, bxY)) return
        if (!testAxis(byX, byY)) return

        // Touching exactly, with zero overlap, adds no contact.
        if (minPen == Float.MAX_VALUE || minPen <= 0f) return

        // Approximate contact point: support point toward collision
        supportPointInto(a, hx, hy, nX, nY, supportScratch)
        val sax = supportScratch[0]
        val say = supportScratch[1]
        supportPointInto(b, hx, hy, -nX, -nY, supportScratch)
        val px = (sax + supportScratch[0]) * 0.5f
        val py = (say + supportScratch[1]) * 0.5f
        a.awake = true
        b.awake = true
        addContact(ia, ib, px, py, nX, nY, minPen)
    }

    /**
     * Rotates the direction into the tile's local frame, picks the corner whose signs match it,
     * and rotates that corner back to world space. A zero component picks the positive side.
     */
    private fun supportPointInto(t: ShuffleTileBody, hx: Float, hy: Float, dx: Float, dy: Float, out: FloatArray) {
        val c = cos(t.theta)
        val s = sin(t.theta)
        val lx = dx * c + dy * s
        val ly = -dx * s + dy * c
        val sx = if (lx >= 0f) hx else -hx
        val sy = if (ly >= 0f) hy else -hy
        out[0] = t.x + sx * c - sy * s
        out[1] = t.y + sx * s + sy * c
    }

    /**
     * Sign pairs for the four corners in the order (-,-), (-,+), (+,-), (+,+) in local x and y.
     */
    private val cornerSignX = floatArrayOf(-1f, -1f, 1f, 1f)
    private val cornerSignY = floatArrayOf(-1f, 1f, -1f, 1f)

    private fun fillCorners(t: ShuffleTileBody, hx: Float, hy: Float) {
        val c = cos(t.theta)
        val s = sin(t.theta)
        for (k in 0 until 4) {
            val sx = cornerSignX[k] * hx
            val sy = cornerSignY[k] * hy
            cornerX[k] = t.x + sx * c - sy * s
            cornerY[k] = t.y + sx * s + sy * c
        }
    }

    // ── Solver ───────────────────────────────────────────────────────────────

    private fun solveContacts(dt: Float) {
        if (contacts.isEmpty()) return

        val eFree = config.restitution
        val mu = config.contactMu
        val baum = config.baumgarte
        val slop = config.slop
        // Unit factor used in the effective masses and the (e + 1) restitution term.
        val f = 1f
        val invDt = if (dt > 0f) 1f / dt else 0f
        val l = maxOf(config.tileLength, config.tileWidth)
        // The cap on accumulated normal impulse between a held and a free tile scales with tile
        // mass and size, which limits how much speed one grip contact can give a free tile in a
        // substep.
        val maxKineJn = config.mass * l * config.kinematicMaxDeltaVScale

        // Precompute effective masses
        for (c in contacts) {
            val a = tiles[c.bodyA]
            val invMA = invMassOf(a)
            val invIA = invInertiaOf(a)
            c.rax = c.px - a.x
            c.ray = c.py - a.y

            val invMB: Float
            val invIB: Float
            val bKinematic: Boolean
            if (c.bodyB >= 0) {
                val b = tiles[c.bodyB]
                invMB = invMassOf(b)
                invIB = invInertiaOf(b)
                bKinematic = b.kinematic
                c.rbx = c.px - b.x
                c.rby = c.py - b.y
            } else {
                invMB = 0f
                invIB = 0f
                // Walls count as kinematic here only to pick the damped Baumgarte scale below.
                bKinematic = true
                c.rbx = 0f
                c.rby = 0f
            }

            // Normal mass
            val rnA = c.rax * c.ny - c.ray * c.nx
            var kN = invMA + rnA * rnA * invIA
            if (c.bodyB >= 0) {
                val rnB = c.rbx * c.ny - c.rby * c.nx
                kN += invMB + rnB * rnB * invIB
            }
            // Both bodies infinitely heavy gives kN = 0 and massN = 0, so such contacts get no
            // impulse.
            c.massN = if (kN > 0f) f / kN else 0f

            // Tangent mass
            val tx = -c.ny
            val ty = c.nx
            val rtA = c.rax * ty - c.ray * tx
            var kT = invMA + rtA * rtA * invIA
            if (c.bodyB >= 0) {
                val rtB = c.rbx * ty - c.rby * tx
                kT += invMB + rtB * rtB * invIB
            }
            c.massT = if (kT > 0f) f / kT else 0f

            val pen = max(0f, c.penetration - slop)
            // Wall / kinematic contacts get a damped Baumgarte bias.
            val baumScale = if (a.kinematic || bKinematic) 0.45f else f
            // This bias asks for a separating velocity proportional to the excess depth. For
            // example, with baum 0.2, dt 0.01 and 0.02 of depth past slop, a free pair gets bias
            // 0.4 and a wall or grip contact 0.18.
            c.bias = baum * baumScale * invDt * pen
        }

        val iters = config.solverIterations
        // Sequential impulses: each pass updates velocities in place, so later contacts in the
        // list see impulses from earlier ones, and more iterations bring stacked contacts closer
        // to agreement.
        for (iter in 0 until iters) {
            for (c in contacts) {
                val a = tiles[c.bodyA]
                val b = if (c.bodyB >= 0) tiles[c.bodyB] else null

                val invMA = invMassOf(a)
                val invIA = invInertiaOf(a)
                val invMB = if (b != null) invMassOf(b) else 0f
                val invIB = if (b != null) invInertiaOf(b) else 0f

                // Held tiles ignore walls here, and two held tiles have nothing to push;
                // enforceHardTableBounds keeps held groups inside instead.
                if (b == null && a.kinematic) continue
                if (b != null && a.kinematic && b.kinematic) continue

                // Grip contacts: kinematic vs dynamic — inelastic, with a capped normal impulse.
                val kineFree = b != null && (a.kinematic xor b.kinematic)
                val e = if (kineFree) 0f else eFree

                // Relative velocity along normal (B - A)
                val vAx = a.vx - a.omega * c.ray
                val vAy = a.vy + a.omega * c.rax
                var rvx: Float
                var rvy: Float
                if (b != null) {
                    val vBx = b.vx - b.omega * c.rby
                    val vBy = b.vy + b.omega * c.rbx
                    rvx = vBx - vAx
                    rvy = vBy - vAy
                } else {
                    // Against a wall the relative velocity is A's own, and the normal points into
                    // the table, so motion into the wall gives negative vn.
                    rvx = vAx; rvy = vAy
                }

                val vn = rvx * c.nx + rvy * c.ny
                // The target is a normal velocity of -e · vn plus the bias, so an approaching pair
                // with negative vn gets a positive push.
                var jn = c.massN * (-(e + f) * vn + c.bias)
                val oldN = c.jnAcc
                // The accumulated impulse may never go negative, so later passes can only pull
                // back what was already pushed. For example, an old total of 2 and a new jn of -3
                // give a total of 0 and an applied impulse of -2.
                var newAcc = max(0f, oldN + jn)
                if (kineFree && maxKineJn > 0f) {
                    newAcc = minOf(newAcc, maxKineJn)
                }
                c.jnAcc = newAcc
                jn = c.jnAcc - oldN

                val jx = jn * c.nx
                val jy = jn * c.ny
                // Equal and opposite impulses go to A and B, while a wall contact pushes A along
                // the inward normal.
                if (b != null) {
                    a.applyImpulse(-jx, -jy, c.rax, c.ray, invMA, invIA)
                    b.applyImpulse(jx, jy, c.rbx, c.rby, invMB, invIB)
                } else {
                    a.applyImpulse(jx, jy, c.rax, c.ray, invMA, invIA)
                }

                // Recompute relative velocity for friction
                val vAx2 = a.vx - a.omega * c.ray
                val vAy2 = a.vy + a.omega * c.rax
                if (b != null) {
                    val vBx2 = b.vx - b.omega * c.rby
                    val vBy2 = b.vy + b.omega * c.rbx
                    rvx = vBx2 - vAx2
                    rvy = vBy2 - vAy2
                } else {
                    rvx = vAx2; rvy = vAy2
                }

                val tx = -c.ny
                val ty = c.nx
                val vt = rvx * tx + rvy * ty
                var jt = c.massT * (-vt)
                // Coulomb cone: total friction impulse is limited to mu times the current
                // accumulated normal impulse, so contacts without normal push get no friction.
                val maxF = mu * c.jnAcc
                val oldT = c.jtAcc
                // The total is clamped and only the change is applied. For example, mu 0.5 and
                // jnAcc 2 limit jtAcc to ±1, so an old total of 0.8 plus a requested 0.6 applies
                // only 0.2.
                c.jtAcc = clamp(c.jtAcc + jt, -maxF, maxF)
                jt = c.jtAcc - oldT

                val fx = jt * tx
                val fy = jt * ty
                if (b != null) {
                    a.applyImpulse(-fx, -fy, c.rax, c.ray, invMA, invIA)
                    b.applyImpulse(fx, fy, c.rbx, c.rby, invMB, invIB)
                } else {
                    a.applyImpulse(fx, fy, c.rax, c.ray, invMA, invIA)
                }
            }
        }
    }

    /**
     * Cap dynamic tile speed after the solver.
     */
    private fun clampFreeTileSpeeds() {
        // The speed cap scales with tile size; a non-positive scale disables it. For example, a
        // speed of twice the cap is scaled by 0.5, keeping direction, and spin is not capped.
        val maxSp = maxOf(config.tileLength, config.tileWidth) * config.freeMaxSpeedScale
        if (maxSp <= 0f) return
        val maxSp2 = maxSp * maxSp
        for (t in tiles) {
            if (t.kinematic || !t.awake) continue
            val sp2 = t.speedSq()
            if (sp2 <= maxSp2) continue
            val s = maxSp / sqrt(sp2)
            t.vx *= s
            t.vy *= s
        }
    }

    /**
     * Partial Baumgarte-style separation using the contacts from this substep's detection, which
     * are now one integration step old.
     */
    private fun positionalCorrection() {
        val percent = config.positionCorrection
        val slop = config.slop
        if (percent <= 0f || contacts.isEmpty()) return
        applyPositionalSeparation(percent, slop)
    }

    /**
     * After impulse velocity step: iterative positional separation + hard table clamp.
     */
    private fun resolveGeometry() {
        // Repeats detection, full separation and table clamping until the deepest penetration
        // found is within eps or the iteration count runs out. With no iterations configured only
        // the table clamp runs.
        val iters = config.positionSeparationIterations
        val eps = config.positionSeparationSlop.coerceAtLeast(0f)
        if (iters <= 0) {
            enforceHardTableBounds()
            return
        }
        for (iter in 0 until iters) {
            detectContacts()
            val maxPen = if (contacts.isEmpty()) {
                0f
            } else {
                // Returns the deepest penetration found before this pass's correction, so the loop
                // exits on the pass after contacts are seen within eps.
                applyPositionalSeparation(1f, eps)
            }
            enforceHardTableBounds()
            if (maxPen <= eps) break
        }
    }

    /**
     * Moves bodies along contact normals by (penetration - slop) · percent and returns the largest
     * raw penetration seen, even among contacts within slop. Velocities are left alone, and every
     * moved tile is woken.
     */
    private fun applyPositionalSeparation(percent: Float, slop: Float): Float {
        if (percent <= 0f || contacts.isEmpty()) return 0f
        var maxPen = 0f
        for (c in contacts) {
            if (c.penetration > maxPen) maxPen = c.penetration
            val pen = c.penetration - slop
            if (pen <= 0f) continue
            val corr = pen * percent
            // Wall contacts move only free tiles, along the inward normal.
            if (c.bodyB < 0) {
                val a = tiles[c.bodyA]
                if (!a.kinematic) {
                    a.x += c.nx * corr
                    a.y += c.ny * corr
                    a.awake = true
                }
            } else {
                val a = tiles[c.bodyA]
                val b = tiles[c.bodyB]
                val aK = a.kinematic
                val bK = b.kinematic
                if (aK && bK) continue
                // When one side is held, the free tile takes the whole correction, since held
                // tiles keep their hand layout.
                if (aK) {
                    b.x += c.nx * corr
                    b.y += c.ny * corr
                    b.awake = true
                } else if (bK) {
                    a.x -= c.nx * corr
                    a.y -= c.ny * corr
                    a.awake = true
                } else {
                    // Two free tiles split the correction evenly, with A moving against the normal
                    // and B along it. For example, a 0.03 correction moves each by 0.015.
                    val half = 0.5f * corr
                    a.x -= c.nx * half
                    a.y -= c.ny * half
                    b.x += c.nx * half
                    b.y += c.ny * half
                    a.awake = true
                    b.awake = true
                }
            }
        }
        return maxPen
    }

    /** Max penetration across all current contacts (for tests / diagnostics). */
    fun maxPenetration(): Float {
        // Rebuilds the contact list, which wakes tiles that touch walls or each other, but it does
        // not change lastContactCount.
        detectContacts()
        var m = 0f
        for (c in contacts) if (c.penetration > m) m = c.penetration
        return m
    }

    /**
     * Clamps centers by half extents as if every tile were unrotated, so a rotated tile's corners
     * can still reach past an edge until wall contacts push it back.
     */
    private fun clampAllInsideTable() {
        val minX = config.tableMinX + config.halfWidth
        val maxX = config.tableMaxX - config.halfWidth
        val minY = config.tableMinY + config.halfLength
        val maxY = config.tableMaxY - config.halfLength
        for (t in tiles) {
            t.x = clamp(t.x, minX, maxX)
            t.y = clamp(t.y, minY, maxY)
        }
    }

    /**
     * After all corrections, project tiles fully inside the playable area.
     * Gripped groups are shifted together with their hand.
     */
    private fun enforceHardTableBounds() {
        // Held groups go first and are shifted as one unit with their hand, keeping offsets
        // intact; free tiles are then clamped one by one using their rotated corners.
        val minX = config.tableMinX
        val maxX = config.tableMaxX
        val minY = config.tableMinY
        val maxY = config.tableMaxY
        val hx = config.halfWidth
        val hy = config.halfLength

        // Moving-group grips: shift hand + all held tiles together.
        for (hi in hands.indices) {
            val hand = hands[hi]
            if (!hand.hasGrip) continue
            // The largest overshoot past each side is collected over every tile in the group.
            var pushRight = 0f
            var pushLeft = 0f
            var pushUp = 0f
            var pushDown = 0f
            for (s in 0 until hand.gripCount) {
                val ti = hand.gripTiles[s]
                if (ti !in 0 until tileCount) continue
                val t = tiles[ti]
                fillCorners(t, hx, hy)
                var cMinX = cornerX[0]; var cMaxX = cornerX[0]
                var cMinY = cornerY[0]; var cMaxY = cornerY[0]
                for (k in 1 until 4) {
                    cMinX = min(cMinX, cornerX[k]); cMaxX = max(cMaxX, cornerX[k])
                    cMinY = min(cMinY, cornerY[k]); cMaxY = max(cMaxY, cornerY[k])
                }
                if (cMinX < minX) pushRight = max(pushRight, minX - cMinX)
                if (cMaxX > maxX) pushLeft = max(pushLeft, cMaxX - maxX)
                if (cMinY < minY) pushUp = max(pushUp, minY - cMinY)
                if (cMaxY > maxY) pushDown = max(pushDown, cMaxY - maxY)
            }
            // Opposite pushes cancel. For example, 0.02 of overshoot on the left and 0 on the
            // right shift the group and hand by +0.02 in x.
            val dx = pushRight - pushLeft
            val dy = pushUp - pushDown
            if (dx != 0f || dy != 0f) {
                hand.x += dx
                hand.y += dy
                for (s in 0 until hand.gripCount) {
                    val ti = hand.gripTiles[s]
                    if (ti !in 0 until tileCount) continue
                    val t = tiles[ti]
                    t.x += dx
                    t.y += dy
                }
            }
            // Only the hand velocity component heading into a wall it touches is zeroed, so the
            // group can still slide along the wall or move away from it.
            if (pushRight > 0f && hand.vx < 0f) hand.vx = 0f
            if (pushLeft > 0f && hand.vx > 0f) hand.vx = 0f
            if (pushUp > 0f && hand.vy < 0f) hand.vy = 0f
            if (pushDown > 0f && hand.vy > 0f) hand.vy = 0f
            // Held tiles pick up the possibly zeroed hand velocity so they agree with the hand on
            // the next substep.
            for (s in 0 until hand.gripCount) {
                val ti = hand.gripTiles[s]
                if (ti !in 0 until tileCount) continue
                val t = tiles[ti]
                t.vx = hand.vx
                t.vy = hand.vy
                t.omega = 0f
            }
        }

        for (i in 0 until tileCount) {
            val t = tiles[i]
            if (t.kinematic) continue
            fillCorners(t, hx, hy)
            var cMinX = cornerX[0]; var cMaxX = cornerX[0]
            var cMinY = cornerY[0]; var cMaxY = cornerY[0]
            for (k in 1 until 4) {
                cMinX = min(cMinX, cornerX[k]); cMaxX = max(cMaxX, cornerX[k])
                cMinY = min(cMinY, cornerY[k]); cMaxY = max(cMaxY, cornerY[k])
            }
            var dx = 0f
            var dy = 0f
            var hitL = false
            var hitR = false
            var hitB = false
            var hitT = false
            if (cMinX < minX) { dx = minX - cMinX; hitL = true }
            // The right side is checked after the left shift is applied, so a tile wider than the
            // table ends up flush with the right edge.
            if (cMaxX + dx > maxX) { dx = maxX - cMaxX; hitR = true }
            if (cMinY < minY) { dy = minY - cMinY; hitB = true }
            if (cMaxY + dy > maxY) { dy = maxY - cMaxY; hitT = true }
            if (dx != 0f || dy != 0f) {
                t.x += dx
                t.y += dy
                t.awake = true
                t.sleepTimer = 0f
            }
            // Only velocity heading out through a touched side is zeroed, so tiles stop against
            // the edge instead of bouncing.
            if (hitL && t.vx < 0f) t.vx = 0f
            if (hitR && t.vx > 0f) t.vx = 0f
            if (hitB && t.vy < 0f) t.vy = 0f
            if (hitT && t.vy > 0f) t.vy = 0f
        }
    }

    /**
     * Shifts by whole turns until the angle lies in [-pi, pi]; for example, 4 becomes about
     * -2.283.
     */
    private fun wrapAngle(a: Float): Float {
        var x = a
        val twoPi = Math.PI.toFloat() * 2f
        while (x > Math.PI.toFloat()) x -= twoPi
        while (x < -Math.PI.toFloat()) x += twoPi
        return x
    }

    private fun clamp(v: Float, lo: Float, hi: Float) = if (v < lo) lo else if (v > hi) hi else v
    /**
     * Rounds up for the positive values it is used on. For example, 1.5 gives 2 and 2.0 stays 2.
     */
    private fun ceilToInt(v: Float): Int = v.toInt().let { if (it.toFloat() < v) it + 1 else it }

    /**
     * Orders the pair first, so (i, j) and (j, i) pack to the same key, with the lower index in
     * the high 32 bits.
     */
    private fun packPair(i: Int, j: Int): Long {
        val a = if (i < j) i else j
        val b = if (i < j) j else i
        return (a.toLong() shl 32) xor (b.toLong() and 0xffffffffL)
    }
}
