@file:JvmName("FileStateBackendKt")

package valtaren.zungjunggame.state

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.files.FileHandle

/**
 * Platform storage roots.
 *
 * - Android / WebGL: local storage.
 * - Otherwise: the [FileStateBackend.rootOverride] path when set, else
 *   external storage under `.zj-game/`.
 *
 * Returns null before LibGDX files are initialized.
 */
internal fun platformRoot(): FileHandle? {
    val files = Gdx.files ?: return null
    // A null Gdx.app falls into the else branch and uses the desktop layout.
    return when (Gdx.app?.type) {
        Application.ApplicationType.Android,
        Application.ApplicationType.WebGL -> files.local("")

        else -> FileStateBackend.rootOverride
            ?.let { files.absolute(it) }
            ?: files.external(".zj-game/")
    }
}
