/*
 * Gap sizes and fixed row heights that sections read when adding rows to the stack.
 */
package valtaren.zungjunggame.features.online.hub

class ShadowMetrics(
    val tightGap: Float,
    val gap: Float,
    val sectionGap: Float,
    val blockGap: Float,
    val rowH: Float,
    val actionH: Float,
    val headerH: Float,
    val noteH: Float
)
