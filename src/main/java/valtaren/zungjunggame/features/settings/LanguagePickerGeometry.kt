package valtaren.zungjunggame.features.settings

import valtaren.zungjunggame.ui.Rect

/**
 * Where the language picker paints its panel this frame, world coords - the modal's
 * hit geometry; {@code null} when there is no panel.
 */
data class LanguagePickerGeometry(val panel: Rect?)
