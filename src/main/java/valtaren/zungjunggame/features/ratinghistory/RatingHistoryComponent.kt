package valtaren.zungjunggame.features.ratinghistory

import valtaren.zungjunggame.net.RatingHistoryClient

/**
 * The default client factory: one history client, created once and returned
 * by every call of the factory.
 */
fun defaultRatingHistory(): () -> RatingHistoryClient {
    // Built once, when the factory is made, so every call shares this single client.
    val client = RatingHistoryClient()
    return { client }
}
