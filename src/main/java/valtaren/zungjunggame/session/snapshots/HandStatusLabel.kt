/*
 * Picks the localized header label for a hand: the tutorial text, or else a numbered label that
 * includes the hand limit when one is set.
 */
package valtaren.zungjunggame.session.snapshots

import valtaren.zungjunggame.i18n.L10n
import valtaren.zungjunggame.ui.stack.SessionKind

/**
 * Строка статуса раздачи для focused-view header'а ("Раздача 3", "Раздача 3 из 20",
 * "Тренировка").
 */
internal fun formatHandStatusLabel(
    sessionKind: SessionKind,
    handNumber: Int,
    maxHands: Int?,
): String = when {
    // Tutorial takes precedence even when maxHands is non-null.
    sessionKind == SessionKind.Tutorial -> L10n.get("status.tutorial")
    maxHands != null -> L10n.format("status.hand_of", handNumber, maxHands)
    else -> L10n.format("status.hand", handNumber)
}
