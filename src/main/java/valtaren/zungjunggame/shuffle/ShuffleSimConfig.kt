package valtaren.zungjunggame.shuffle

/** Tuning knobs for the shuffle simulation. Physical quantities use SI-ish scale (m, kg, s). */
data class ShuffleSimConfig(
    /** Tile footprint, used for inertia and broadphase sizing. */
    val tileLength: Float = 1f,
    val tileWidth: Float = 0.72f,

    /** Square table side length (m). */
    val tableSide: Float = 22f,
    val tableCenterX: Float = 0f,
    val tableCenterY: Float = 0f,

    /** Mass per tile (kg). Inertia derived from rectangular tile assumption. */
    val mass: Float = 1f,

    /** Gravitational acceleration (m/s²). */
    val gravity: Float = 9.81f,

    /** Kinetic friction on the flat table when a tile slides. */
    val surfaceMuK: Float = 0.75f,
    val surfaceStopAccelScale: Float = 26f,

    val releaseVelocityKeep: Float = 0.48f,

    val angularDamping: Float = 1.6f,

    /** Tile–tile friction. */
    val contactMu: Float = 0.55f,

    /** Coefficient of restitution. */
    val restitution: Float = 0.08f,

    /** Max linear speed increase per contact during kinematic drag. */
    val kinematicMaxDeltaVScale: Float = 1.15f,

    /** Max overall linear speed in free mode. */
    val freeMaxSpeedScale: Float = 6.5f,

    val baumgarte: Float = 0.2f,
    val slop: Float = 0.002f,
    val positionSeparationSlop: Float = 0.001f,

    val linearSleepEpsilon: Float = 0.04f,
    val angularSleepEpsilon: Float = 0.08f,
    val sleepTime: Float = 0.25f,

    /** Max center distance for broadphase pairs as a multiple of the tile size. */
    val clusterNeighborScale: Float = 2f,

    val strokeGripMin: Int = 1,
    val strokeGripMax: Int = 7,
    val strokeAimJitterScale: Float = 3f,
    val strokePastComScale: Float = 0.7f,
    val strokeMinLengthScale: Float = 1.5f,

    val strokeAvgSpeedScale: Float = 9f,
    val strokeAvgSpeedJitter: Float = 2.5f,
    val strokeMinDuration: Float = 0.22f,
    val strokeMaxDuration: Float = 0.55f,

    val broadphaseCellScale: Float = 1.15f,

    /** Timestep and solver iteration settings, see [ShuffleSolverSchedule]. */
    val schedule: ShuffleSolverSchedule = ShuffleSolverSchedule.high,
) {
    /**
     * Half extents are recomputed on each read, so they always follow tileLength and tileWidth in
     * copies made with copy().
     */
    val halfLength: Float get() = tileLength * 0.5f
    val halfWidth: Float get() = tileWidth * 0.5f

    /** Moment of inertia for a rectangular plate about center. */
    val inertia: Float get() = mass * (tileLength * tileLength + tileWidth * tileWidth) / 12f

    /**
     * A non-positive mass gives zero inverse mass, so the body takes no linear impulse instead of
     * dividing by zero.
     */
    val invMass: Float get() = if (mass > 0f) 1f / mass else 0f
    /**
     * Inertia follows mass, so zero or negative mass also yields zero inverse inertia and the tile
     * takes no angular impulse.
     */
    val invInertia: Float get() = if (inertia > 0f) 1f / inertia else 0f

    /**
     * Table bounds are centred on (tableCenterX, tableCenterY) with half of tableSide either side;
     * the defaults give -11 to 11 on both axes.
     */
    val tableMinX: Float get() = tableCenterX - tableSide * 0.5f
    val tableMaxX: Float get() = tableCenterX + tableSide * 0.5f
    val tableMinY: Float get() = tableCenterY - tableSide * 0.5f
    val tableMaxY: Float get() = tableCenterY + tableSide * 0.5f

    /** From [schedule]. */
    val fixedDt: Float get() = schedule.fixedDt

    /** From [schedule]. */
    val solverIterations: Int get() = schedule.solverIterations

    /** From [schedule]. */
    val positionCorrection: Float get() = schedule.softPositionCorrection

    /** From [schedule] — position-only separation sweeps per fixed step. */
    val positionSeparationIterations: Int get() = schedule.hardSeparationIterations

    companion object {
        /**
         * One shared instance built from all defaults; it is immutable, so callers can change it
         * only through copy().
         */
        val DEFAULT: ShuffleSimConfig = ShuffleSimConfig()

        /**
         * Config for the wall-build tutorial: gravity, slop and sleep thresholds scale with
         * [tileLength]; stroke parameters keep their defaults.
         */
        fun wallBuildTutorial(
            tileLength: Float,
            tileWidth: Float,
            tableSide: Float,
            schedule: ShuffleSolverSchedule = ShuffleSolverSchedule.high,
            tableCenterX: Float = 0f,
            tableCenterY: Float = 0f,
        ): ShuffleSimConfig {
            // The mass stays fixed at 1 so forces are per unit mass, while gravity and tolerances
            // scale with tileLength instead.
            val m = 1f
            // Same rectangular-plate formula as the inertia property, computed here because
            // angular damping needs it before the config exists; with m = 1 it must stay in step
            // with mass below. For 1 by 0.72 that is (1 + 0.5184) / 12 ≈ 0.1265.
            val inertia = (tileLength * tileLength + tileWidth * tileWidth) * m / 12f

            // Parameters not passed here, such as stroke aim, speed and duration and broadphase
            // cell scale, keep the constructor defaults.
            return ShuffleSimConfig(
                tileLength = tileLength,
                tileWidth = tileWidth,
                tableSide = tableSide,
                tableCenterX = tableCenterX,
                tableCenterY = tableCenterY,
                mass = m,
                gravity = tileLength * 9.81f,
                surfaceMuK = 0.92f,
                surfaceStopAccelScale = 30f,
                releaseVelocityKeep = 0.42f,

                // Angular damping derived from inertia with a 0.08 time constant.
                angularDamping = inertia / 0.08f,
                contactMu = 0.62f,
                restitution = 0.04f,
                kinematicMaxDeltaVScale = 1.1f,
                freeMaxSpeedScale       = 6.0f,
                baumgarte = 0.16f,

                // Overlap tolerances relative to tile length.
                slop = tileLength * 0.008f,
                positionSeparationSlop = tileLength * 0.002f,

                linearSleepEpsilon = tileLength * 0.10f,
                angularSleepEpsilon = 0.25f,
                sleepTime                = 0.10f,
                clusterNeighborScale = 2f,
                strokeGripMin = 1,
                strokeGripMax = 7,
                schedule = schedule,
            )
        }
    }
}
