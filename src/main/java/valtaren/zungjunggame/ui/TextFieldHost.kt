package valtaren.zungjunggame.ui

interface TextFieldHost {
    /**
     * Key events are meant for the field while this is true.
     */
    val textFieldFocused: Boolean

    /** Key events for the text field; both default to not handled. */
    fun onKeyDown(keycode: Int, frame: Frame): Boolean = false
    fun onKeyTyped(character: Char): Boolean = false
}
