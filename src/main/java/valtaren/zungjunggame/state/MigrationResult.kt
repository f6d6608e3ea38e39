package valtaren.zungjunggame.state

/** Outcome of one [Migration] step. */
sealed interface MigrationResult {
    /** Bytes now encoded by `fromVersion + 1`. */
    data class Migrated(val bytes: ByteArray) : MigrationResult
    /** Unmigratable data: the read falls back to the key's default. */
    data object Drop : MigrationResult
}
