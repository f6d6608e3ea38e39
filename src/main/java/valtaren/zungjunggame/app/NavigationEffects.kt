package valtaren.zungjunggame.app

/**
 * Reference hub/page/external-link effects.
 */
interface NavigationEffects {
    /**
     * A null pageId opens the reference without choosing a page.
     */
    fun openReference(pageId: String?)

    fun dismissReference()

    fun openReferenceExternal(url: String)

    /** Show a section of the open reference page. */
    fun openReferenceSection(sectionId: String)

    /** Go back to the previous reference screen. */
    fun referenceHistoryBack()
}
