package valtaren.zungjunggame.features.ratinghistory

import valtaren.zungjunggame.i18n.L10n
import valtaren.zungjunggame.net.RatingHistoryFailure
import valtaren.zungjunggame.ui.stack.RatingHistoryTarget

/** User-facing strings for the rating-history screen. */
object RatingHistoryText {
    /**
     * The trimmed display name when it is not blank; otherwise a fallback title chosen by the target.
     */
    fun title(target: RatingHistoryTarget?, displayName: String?): String =
        displayName?.trim()?.takeIf { it.isNotEmpty() }
            ?: when (target) {
                // Only the own-history target gets the open label; other players and a missing
                // target share the generic title.
                RatingHistoryTarget.Self -> L10n.get("ratingHistory.open")
                is RatingHistoryTarget.Player, null -> L10n.get("ratingHistory.title")
            }

    /** Translates a [RatingHistoryFailure] into screen copy. */
    fun error(failure: RatingHistoryFailure): String = when (failure) {
        is RatingHistoryFailure.Unauthorized -> L10n.get("ratingHistory.error.unauthorized")
        is RatingHistoryFailure.NotFound -> L10n.get("ratingHistory.error.not_found")
        is RatingHistoryFailure.Network, is RatingHistoryFailure.Timeout ->
            L10n.get("ratingHistory.error.network")
        else -> L10n.get("ratingHistory.error")
    }
}
