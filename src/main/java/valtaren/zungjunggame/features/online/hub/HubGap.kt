/*
 * Gap strengths from weakest to strongest; HubStack compares their ordinals, so reordering the
 * constants changes which gap wins.
 */
package valtaren.zungjunggame.features.online.hub

enum class HubGap {
    Tight,
    Line,
    Section,
    Block,
}
