/*
 * Makes random 32-byte hex strings, hex-encodes sha256 of a string's UTF-8 bytes, and checks hash
 * format.
 */
package valtaren.zungjunggame.net

import valtaren.zungjunggame.platform.newRandom

object GoogleVerifier {
  const val BYTE_LEN = 32
  const val HEX_LEN = BYTE_LEN * 2

  fun generate(): String {
    val bytes = ByteArray(BYTE_LEN)
    newRandom().nextBytes(bytes)
    return bytes.toHex()
  }

  fun sha256Hex(value: String): String =
      sha256(value.encodeToByteArray()).toHex()

  /**
   * True only for exactly 64 characters, each in HEX_DIGITS.
   */
  fun isValidHash(hex: String): Boolean =
      hex.length == HEX_LEN && hex.all { it in HEX_DIGITS }
}
