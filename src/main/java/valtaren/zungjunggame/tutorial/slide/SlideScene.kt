/*
 * Holds the text keys for one slide's title and body, plus its optional diagram and focus.
 */
package valtaren.zungjunggame.tutorial.slide

import valtaren.zungjunggame.tutorial.TutorialDiagram
import valtaren.zungjunggame.tutorial.TutorialFocus

data class SlideScene(
    val titleKey: String,
    val bodyKey: String,
    val diagram: TutorialDiagram = TutorialDiagram.None,
    val focus: TutorialFocus? = null,
    val continuityKey: String? = null,
) {
    /**
     * A non-blank explicit key wins; otherwise the name of any diagram other than None is used,
     * and with neither the result is null.
     */
    fun resolvedContinuityKey(): String? =
        continuityKey?.takeIf { it.isNotBlank() }
            ?: diagram.takeIf { it != TutorialDiagram.None }?.name
}
