/*
 * Lists the four statuses a challenge can have; the constants carry no extra data.
 */
package valtaren.zungjunggame.net

enum class ChallengeStatus {
    Started,
    Finished,
    Abandoned,
    Voided,
}
