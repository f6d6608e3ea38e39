/*
 * Converts the Online Hub route state to record text and back. Encode writes the version, the tab
 * name, two scroll offsets and a draft flag; only when a draft exists does it also write the
 * rounds as text and the chicken-hands flag. Decode reads in that same order, so both sides must
 * change together.
 */
package valtaren.zungjunggame.features.online.hub

import valtaren.zungjunggame.engine.GameConfig
import valtaren.zungjunggame.state.RecordReader
import valtaren.zungjunggame.state.RecordWriter
import valtaren.zungjunggame.ui.RouteStateCodec
import valtaren.zungjunggame.ui.stack.OnlineTab

// Persists the Online Hub route's UI state (tab, per-tab scroll offsets and the Ranked draft)
// as a versioned record; any malformed or unknown payload decodes to null.
object OnlineHubCodec : RouteStateCodec<OnlineHubState> {
    /**
     * A payload written under any other version decodes to null.
     */
    const val VERSION: Int = 1
    override val type: String = "onlineHub"

    override fun encode(value: OnlineHubState): String =
        RecordWriter()
            .int(VERSION)
            .field(value.tab.name)
            .float(value.liveScroll)
            .float(value.shadowScroll)
            .boolean(value.draft != null)
            .also { w ->
                value.draft?.let { draft ->
                    w.field(draft.rounds?.toString().orEmpty())
                    // This is written after the rounds field, so decode must read the rounds field
                    // before this boolean.
                    w.boolean(draft.allowChickenHands)
                }
            }
            .build()
            .decodeToString()

    override fun decode(text: String): OnlineHubState? = try {
        RecordReader(text.encodeToByteArray()).run {
            val version = int()
            if (version != VERSION) return null
            val tab = field()
            val liveScroll = float()
            val shadowScroll = float()
            val hasDraft = boolean()
            val draft = if (hasDraft) {
                val rawRounds = field()
                // An empty field means "no rounds set"; anything else must be a number.
                val rounds = if (rawRounds.isEmpty()) null else rawRounds.toIntOrNull() ?: return null
                GameConfig(
                    rounds = rounds,
                    allowChickenHands = boolean(),
                )
            } else {
                null
            }
            // Leftover data means a different layout, so the whole payload is rejected.
            if (!atEnd()) return null
            // Negative stored offsets clamp to zero, so -3.5 becomes 0f. An unknown tab name
            // returns null.
            OnlineHubState(
                tab = OnlineTab.entries.find { it.name == tab } ?: return null,
                liveScroll = liveScroll.coerceAtLeast(0f),
                shadowScroll = shadowScroll.coerceAtLeast(0f),
                draft = draft,
            )
        }
    } catch (e: IllegalArgumentException) {
        // Only IllegalArgumentException becomes null here. Any other exception propagates.
        null
    }
}
