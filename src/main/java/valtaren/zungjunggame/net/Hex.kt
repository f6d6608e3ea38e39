package valtaren.zungjunggame.net

import java.security.MessageDigest

/** Lowercase hex digits, in value order. */
const val HEX_DIGITS = "0123456789abcdef"

/** Two lowercase hex digits per byte. */
fun ByteArray.toHex(): String = buildString(size * 2) {
    for (b in this@toHex) {
        // The mask drops the sign extension of negative bytes, so 0xA5 gives "a5".
        append(HEX_DIGITS[(b.toInt() shr 4) and 0xF])
        append(HEX_DIGITS[b.toInt() and 0xF])
    }
}

fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)
