package valtaren.zungjunggame.app

/**
 * A pending **deep link**: "open the app on this screen". The only target is the challenge
 * inbox, selected by the `#my_challenges` URL fragment.
 */
object DeepLink {

    enum class Target { MY_CHALLENGES }

    /**
     * Set by publish and cleared by consume, so at most one target is pending at a time.
     */
    var launch: Target? = null
        private set

    /** Record this boot's target. A plain or unrecognised fragment clears it, so a stale target
     *  from an earlier URL is never kept. */
    fun publish(fragment: String?) {
        // Normalising accepts "#my_challenges", "/my_challenges/" or "MY_CHALLENGES"; null and
        // empty give null.
        launch = targetOf(fragment)
    }

    /** Hand the target out exactly once, then clear it. */
    fun consume(): Target? = launch.also { launch = null }

    /** Maps a URL fragment to its target; anything else yields null. */
    fun targetOf(fragment: String?): Target? =
        when (fragment.orEmpty().trim().removePrefix("#").trim('/').lowercase()) {
            "my_challenges" -> Target.MY_CHALLENGES
            else -> null
        }
}
