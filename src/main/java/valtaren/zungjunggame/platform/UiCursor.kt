package valtaren.zungjunggame.platform

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Cursor
import valtaren.zungjunggame.input.InputProfile

/**
 * Pointer-only UI affordance: swap the OS cursor over clickable elements. Calls are no-ops before `Gdx.graphics`
 * exists or when the input profile has no hover, and `set` skips the call when the cursor is already applied.
 */
object UiCursor {

    /** Last cursor applied; null until the first successful [set]. */
    private var current: Cursor.SystemCursor? = null

    /**
     * The cache avoids repeated OS cursor calls on every hover frame.
     */
    fun set(cursor: Cursor.SystemCursor) {
        // `Gdx.graphics` is null until the LibGDX app is created.
        if (Gdx.graphics == null) return
        // No hover means no cursor to change.
        if (!InputProfile.detect().usesHover) return
        // Set only after a successful call, so an early return never leaves current stale.
        if (current == cursor) return
        Gdx.graphics.setSystemCursor(cursor)
        current = cursor
    }

    fun reset() = set(Cursor.SystemCursor.Arrow)

    fun hand() = set(Cursor.SystemCursor.Hand)

    fun arrow() = set(Cursor.SystemCursor.Arrow)
}
