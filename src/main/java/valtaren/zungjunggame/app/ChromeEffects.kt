package valtaren.zungjunggame.app

/** Window / navigation chrome commands. */
interface ChromeEffects {
    /**
     * Commands carry no return value, so callers cannot tell whether one took effect.
     */
    fun showMenu()
    fun hideMenu()
    fun toggleFullscreen()
    fun exitApp()
}
