/*
 * Names the five layer roles that LayerSpec.defaultsFor turns into default specs.
 */
package valtaren.zungjunggame.ui.stack

enum class LayerRole { Screen, Context, Modal, Overlay, Tooltip }
