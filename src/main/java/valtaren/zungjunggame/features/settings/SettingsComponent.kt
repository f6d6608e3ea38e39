/*
 * Shows the settings modal by caching state in layout and drawing from that cache. Each layout
 * copies the current preferences and notifications view into fields, measures the panel, and
 * returns the panel as the only gesture region. Draw passes the cached values and the pointer
 * position to the shared overlay, which the GestureBridge base also uses for hit-testing. Until
 * the first layout, draw uses the preferences read at construction and a hidden notifications
 * section.
 */
package valtaren.zungjunggame.features.settings

import valtaren.zungjunggame.input.TouchDiagnostics
import valtaren.zungjunggame.persist.UiPreferences
import valtaren.zungjunggame.state.StateSlot
import valtaren.zungjunggame.ui.Canvas
import valtaren.zungjunggame.ui.Component
import valtaren.zungjunggame.ui.ComponentId
import valtaren.zungjunggame.ui.Frame
import valtaren.zungjunggame.ui.GestureBridge
import valtaren.zungjunggame.ui.Layout
import valtaren.zungjunggame.ui.Rect
import valtaren.zungjunggame.ui.stack.Route

/**
 * The settings modal as a component: the `GestureBridge` does the hit-testing
 * through [overlay], and `Component` does the drawing.
 *
 * On each layout it re-reads the tile-label choice, sound on/off and volume
 * from [preferences], and the notifications section's state (visibility, the
 * email opt-in toggle and the digest-interval value) from [notifications].
 */
class SettingsComponent(
    route: Route,
    private val preferences: StateSlot<UiPreferences>,
    private val overlay: SettingsOverlay = SettingsOverlay(),
    private val measure: (Float, Float) -> SettingsGeometry = { _, _ -> overlay.measureGeometry() },
    private val notifications: () -> SettingsNotifications = { SettingsNotifications() },
) : GestureBridge<SettingsVerdict>(
    surface = { overlay },
    actionFor = { SettingsActions.actionFor(it) },
), Component {
    override val id: ComponentId = ComponentId(route.key)

    private var showTileLabels: Boolean = preferences.requireValue().showTileLabels
    private var soundsEnabled: Boolean = preferences.requireValue().soundsEnabled
    private var soundVolume: Int = preferences.requireValue().soundVolume
    // Starts hidden with default values until the first layout replaces it from notifications().
    private var notificationsView: SettingsNotifications = SettingsNotifications()

    // Null, so the first layout always logs, since no signature can equal it.
    private var lastLayoutSignature: String? = null

    override fun layout(frame: Frame): Layout {
        val c = frame.constraints
        val prefs = preferences.requireValue()
        showTileLabels = prefs.showTileLabels
        soundsEnabled = prefs.soundsEnabled
        soundVolume = prefs.soundVolume
        notificationsView = notifications()
        // The default measure ignores both world sizes and asks the overlay for its geometry.
        val geometry = measure(c.worldWidth, c.worldHeight)
        // When the panel is null, the list is empty, so no area accepts gestures.
        val hitAreas = listOfNotNull(geometry.panel)
        val panel = geometry.panel
        // Only logged when the panel or the world size changes, not every frame.
        val signature = "$panel|${c.worldWidth}x${c.worldHeight}"
        // For example, an unchanged panel in an 800x480 world produces the same signature, so
        // nothing is logged on later frames.
        if (signature != lastLayoutSignature) {
            lastLayoutSignature = signature
            // This count only appears in the log and does not affect the layout.
            val rows = if (notificationsView.visible) 3 else 2
            val slider = geometry.volumeTrack
            TouchDiagnostics.log(
                "set layout panel=${panel?.let { rectText(it) } ?: "null"} rows=$rows " +
                    "slider=${slider?.let { rectText(it) } ?: "null"} " +
                    "regions=${hitAreas.size} " +
                    "show=$showTileLabels sounds=$soundsEnabled vol=$soundVolume " +
                    "world=${TouchDiagnostics.fmt(c.worldWidth)},${TouchDiagnostics.fmt(c.worldHeight)}",
            )
        }
        return Layout(panel = geometry.panel, gestureRegions = hitAreas)
    }

    // Formats the rect as left, bottom, width and height, in that order.
    private fun rectText(rect: Rect): String =
        "[${TouchDiagnostics.fmt(rect.left)},${TouchDiagnostics.fmt(rect.bottom)}," +
            "${TouchDiagnostics.fmt(rect.width)},${TouchDiagnostics.fmt(rect.height)}]"

    // Reads no preferences itself and renders the values that the last layout stored.
    override fun draw(frame: Frame, canvas: Canvas) {
        val c = frame.constraints
        overlay.render(
            canvas.batch,
            c.worldWidth,
            c.worldHeight,
            showTileLabels = showTileLabels,
            soundsEnabled = soundsEnabled,
            soundVolume = soundVolume,
            pointerX = c.pointerX,
            pointerY = c.pointerY,
            emailVisible = notificationsView.visible,
            emailOptIn = notificationsView.emailOptIn,
            digestIntervalHours = notificationsView.digestIntervalHours,
        )
    }
}
