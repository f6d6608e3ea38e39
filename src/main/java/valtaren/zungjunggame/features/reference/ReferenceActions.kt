/*
 * Turns reference browser verdicts into component actions, and those actions into game intents.
 * actionFor picks a single action by a fixed priority and stores any argument in the payload under
 * a key constant. toIntent reads the same id and key constants back, so both sides must keep
 * matching ids and keys. Back from this route gives DismissReference, while the DISMISS action
 * gives the generic Back.
 */
package valtaren.zungjunggame.features.reference

import valtaren.zungjunggame.input.Intent
import valtaren.zungjunggame.render.reference.ReferenceCatalog
import valtaren.zungjunggame.runtime.RouteActions
import valtaren.zungjunggame.ui.ComponentAction
import valtaren.zungjunggame.ui.stack.Route

/** Maps reference browser verdicts to actions and actions to intents. */
object ReferenceActions : RouteActions {

    const val LINK = "reference.link"
    const val DISMISS = "reference.dismiss"
    const val HISTORY_BACK = "reference.historyBack"
    const val TAB_SECTION = "reference.tabSection"
    const val TOC_PAGE = "reference.tocPage"
    const val KEY_HREF = "href"
    const val KEY_SECTION = "section"
    const val KEY_PAGE_ID = "pageId"

    override fun back(route: Route): Intent = Intent.DismissReference

    override fun toIntent(route: Route, action: ComponentAction): Intent? =
        when (action.id) {
            DISMISS -> Intent.Back
            HISTORY_BACK -> Intent.ReferenceBack
            // A missing or non-String payload value gives null, so the action yields no intent.
            TAB_SECTION -> (action.payload[KEY_SECTION] as? String)?.let(Intent::OpenReferenceSection)
            TOC_PAGE -> (action.payload[KEY_PAGE_ID] as? String)?.let(Intent::OpenReference)
            LINK -> linkIntent(action.payload[KEY_HREF] as? String)
            else -> null
        }

    /**
     * Only the first matching field counts, in this order: close, historyBack, tocPageId,
     * linkHref, section. For example, a verdict with both close and linkHref set yields only
     * DISMISS.
     */
    fun actionFor(result: ReferenceVerdict): ComponentAction? =
        when {
            result.close -> ComponentAction(DISMISS)
            result.historyBack -> ComponentAction(HISTORY_BACK)
            result.tocPageId != null -> ComponentAction(TOC_PAGE, mapOf(KEY_PAGE_ID to result.tocPageId))
            result.linkHref != null -> ComponentAction(LINK, mapOf(KEY_HREF to result.linkHref))
            result.section != null -> ComponentAction(TAB_SECTION, mapOf(KEY_SECTION to result.section.id))
            else -> null
        }

    /**
     * A null or blank href, or one the catalog cannot resolve, gives null. Otherwise the kind of
     * link target picks a page, section or external intent.
     */
    private fun linkIntent(href: String?): Intent? =
        if (href.isNullOrBlank()) {
            null
        } else {
            when (val target = ReferenceCatalog.resolveHref(href)) {
                null -> null
                is ReferenceCatalog.LinkTarget.Page -> Intent.OpenReference(target.pageId)
                is ReferenceCatalog.LinkTarget.SectionTarget -> Intent.OpenReferenceSection(target.section.id)
                is ReferenceCatalog.LinkTarget.External -> Intent.OpenReferenceExternal(target.url)
            }
        }
}
