package valtaren.zungjunggame.features.tutorial

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import valtaren.zungjunggame.i18n.L10n
import valtaren.zungjunggame.render.reference.CatalogLinkPolicy
import valtaren.zungjunggame.render.richtext.RichDoc
import valtaren.zungjunggame.render.richtext.RichTextBlock
import valtaren.zungjunggame.render.richtext.TileNotation
import valtaren.zungjunggame.render.table.BoardHighlight
import valtaren.zungjunggame.render.table.HighlightGroup
import valtaren.zungjunggame.render.table.HighlightWhere
import valtaren.zungjunggame.tutorial.TutorialFocus
import valtaren.zungjunggame.tutorial.TutorialTargets

/**
 * Body text prep for the coach-copy panel — L10n lookup, tile/dice formatting,
 * and a cached [RichTextBlock] for drawing the body and hit-testing its links.
 */
class CoachCopyText : AutoCloseable {
    /**
     * Owned here and disposed in close.
     */
    private val bodyBlock = RichTextBlock()

    /** Last parsed body markup — only re-sets the block when the body changes. */
    private var lastBodyMarkup: String? = null

    /** Localized message title, or `""` for an empty key. */
    fun title(titleKey: String): String =
        if (titleKey.isEmpty()) "" else L10n.get(titleKey)

    /** Localized body line: `{0}` = the focus's tile type (as tile markup),
     *  `{0}/{1}/{2}` = a dice step's concrete values. */
    fun body(bodyKey: String, focus: TutorialFocus?, diceFaces: Triple<Int, Int, Int>?): String =
        when {
            bodyKey.isEmpty() -> ""
            // Dice values take precedence over the focus tile, and they are formatted even when
            // the key has no placeholders.
            diceFaces != null ->
                L10n.format(bodyKey, diceFaces.first, diceFaces.second, diceFaces.third)
            else -> {
                val raw = L10n.get(bodyKey)
                // The tile the step is about, if any.
                val tileType = focus?.let(::tileFor)
                // A body without {0} is returned raw, so a focus tile never forces it through
                // format.
                if (tileType != null && raw.contains("{0}")) {
                    L10n.format(bodyKey, TileNotation.markup(tileType))
                } else {
                    raw
                }
            }
        }

    /** The tile-type a focus is about: its single targetable tile, else the pending-discard group's
     *  first type, else (river.last) the first type found in its groups. */
    private fun tileFor(focus: TutorialFocus): Int? =
        TutorialTargets.parseTile(focus.targetId)
            ?: focus.highlight?.groups?.firstOrNull { it.where == HighlightWhere.PendingDiscard }?.types?.firstOrNull()
            ?: if (focus.targetId == "river.last") {
                // Any group is accepted here, not only pending-discard ones, but only for the
                // river.last target.
                focus.highlight?.groups?.firstNotNullOfOrNull { it.types.firstOrNull() }
            } else {
                null
            }

    /** Prepare the cached block for [body] (re-parse only when the markup changed). */
    fun prepare(body: String) {
        // Equal markup skips the parse and leaves the link-stripped document as it is; after reset
        // the next call always parses again.
        if (body == lastBodyMarkup) return
        lastBodyMarkup = body
        if (body.isEmpty()) {
            // Empty markup gets an empty document directly instead of going through parsing.
            bodyBlock.setDoc(RichDoc(emptyList()))
        } else {
            bodyBlock.setMarkup(body, rewrite = { doc ->
                CatalogLinkPolicy.stripNonCatalogLinks(doc) { href, reason ->
                    Gdx.app.log("tutorial", "strip href $reason=$href")
                }
            })
        }
    }

    fun measureBodyH(maxW: Float, scale: Float): Float = bodyBlock.measure(maxW, scale)

    fun drawBody(
        batch: SpriteBatch,
        left: Float,
        top: Float,
        maxWidth: Float,
        scale: Float,
        alpha: Float,
        pointerWorldX: Float,
        pointerWorldY: Float,
    ) = bodyBlock.draw(batch, left, top, maxWidth, scale, alpha, pointerWorldX, pointerWorldY)

    /** The link href under a world point, or null. */
    fun linkAt(worldX: Float, worldY: Float): String? = bodyBlock.linkAt(worldX, worldY)

    /** Drop the cached body so the next prepare re-parses fresh. */
    fun reset() {
        // Cleared so that prepare with the same body as before still parses it again.
        lastBodyMarkup = null
        bodyBlock.setDoc(RichDoc(emptyList()))
    }

    override fun close() {
        bodyBlock.dispose()
        lastBodyMarkup = null
    }
}
