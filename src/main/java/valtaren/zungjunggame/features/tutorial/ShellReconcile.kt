/*
 * Carries two flags: reveal and reset scroll.
 */
package valtaren.zungjunggame.features.tutorial

internal data class ShellReconcile(val reveal: Boolean, val resetScroll: Boolean)
