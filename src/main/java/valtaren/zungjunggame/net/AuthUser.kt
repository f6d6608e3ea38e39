package valtaren.zungjunggame.net

/**
 * The signed-in account as the server reports it. The optional stamps stay null until the user
 * has chosen an alias or a starting level.
 */
data class AuthUser(
    val id: String,
    val displayName: String,
    val statuses: List<String>,
    val eloRating: Double?,
    val aliasCustomizedAt: String?,
    val startingLevel: String?,
    val startingLevelSetAt: String?,
) {
    /** True until the user has set a starting level. */
    fun needsStartingLevel(): Boolean = startingLevelSetAt == null

    /** True until the user has customised the alias. */
    fun needsFirstLoginAlias(): Boolean = aliasCustomizedAt == null
}
