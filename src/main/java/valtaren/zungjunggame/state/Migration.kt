package valtaren.zungjunggame.state

/**
 * A step that advances stored bytes one schema version.
 *
 * Migrations are registered per key, in [StateSchema], ordered by the
 * source version they consume:
 * ```
 * migrations = listOf(
 *     v0ToV1,   // input encoded by version 0, output by version 1
 *     v1ToV2,   // input encoded by version 1, output by version 2
 * )
 * ```
 * and are run sequentially until the schema's current version.
 */
fun interface Migration {
    /**
     * @param fromVersion the version the [bytes] are encoded with;
     *                    convert to `fromVersion + 1`.
     */
    fun migrate(fromVersion: Int, bytes: ByteArray): MigrationResult
}
