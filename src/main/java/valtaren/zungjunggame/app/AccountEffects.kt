package valtaren.zungjunggame.app

/** Side effects for sign-in and account profile actions. */
interface AccountEffects {
    fun logIn()
    fun cancelSignIn()
    fun firstLoginSubmit()
    fun firstLoginBack()
    fun editDisplayName()
    fun saveDisplayName()
    fun cancelDisplayName()
    /**
     * The level arrives as a String and is passed on unchanged.
     */
    fun startingLevelPick(level: String)
}
