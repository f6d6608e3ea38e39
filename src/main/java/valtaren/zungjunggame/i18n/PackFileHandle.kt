/*
 * Serves a byte array held in memory through the FileHandle reading API, so bundle-loading code
 * can read it without a file on disk.
 */
package valtaren.zungjunggame.i18n

import com.badlogic.gdx.files.FileHandle
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.io.Reader

/** File handle serving a bundle from bytes held in memory. */
internal class PackFileHandle(private val bytes: ByteArray) : FileHandle() {
  override fun name(): String = "bundle"

  /**
   * Any sibling name resolves to this same handle and its bytes.
   */
  override fun sibling(name: String): FileHandle = this

  /**
   * Each call opens a fresh stream at offset zero, so the bytes can be read repeatedly.
   */
  override fun read(): InputStream = ByteArrayInputStream(bytes)

  override fun reader(charset: String): Reader =
    InputStreamReader(ByteArrayInputStream(bytes), charset)
}
