/*
 * Encodes a saved sign-in session as one flat record and decodes it back, returning null for
 * anything unusable. The refresh token, the user's id and name, a count followed by that many
 * statuses, and four optional fields are written in a fixed order. decode must read them in that
 * same order.
 */
package valtaren.zungjunggame.persist

import valtaren.zungjunggame.net.AuthUser
import valtaren.zungjunggame.state.RecordReader
import valtaren.zungjunggame.state.RecordWriter
import valtaren.zungjunggame.state.Schema

/**
 * The signed-in session, with the user's statuses, rating, alias
 * customisation and starting level.
 */
object AuthPersistedSessionSchema : Schema<AuthPersistedSession> {

    override val version: Int = 2

    override fun encode(value: AuthPersistedSession): ByteArray {
        val u = value.user
        val w = RecordWriter()
            .field(value.refreshToken)
            .field(u.id)
            .field(u.displayName)
            .int(u.statuses.size)
        for (s in u.statuses) w.field(s)
        // Nulls are written as empty strings, which decode turns back into null; a rating of
        // 1500.0 is stored as the text 1500.0.
        w.field(u.eloRating?.toString() ?: "")
        w.field(u.aliasCustomizedAt ?: "")
        w.field(u.startingLevel ?: "")
        w.field(u.startingLevelSetAt ?: "")
        return w.build()
    }

    override fun decode(bytes: ByteArray): AuthPersistedSession? = try {
        val r = RecordReader(bytes)
        val refreshToken = r.field()
        val id = r.field()
        // A blank name is kept here and replaced by the id when the user is built.
        val displayName = r.field()
        // The count is read with a cap of 32, then that many status fields follow.
        val statuses = List(r.count(max = 32)) { r.field() }
        val elo = r.field()
        val customizedAt = r.field()
        val startingLevel = r.field()
        val startingLevelSetAt = r.field()
        // A blank token or id, or bytes left over after the last field, make the whole record
        // unreadable.
        if (refreshToken.isBlank() || id.isBlank() || !r.atEnd()) null else {
            AuthPersistedSession(
                refreshToken = refreshToken,
                user = AuthUser(
                    id = id,
                    displayName = displayName.ifBlank { id },
                    statuses = statuses,
                    eloRating = elo.toDoubleOrNull(),
                    aliasCustomizedAt = customizedAt.ifBlank { null },
                    startingLevel = startingLevel.ifBlank { null },
                    startingLevelSetAt = startingLevelSetAt.ifBlank { null },
                ),
            )
        }
    } catch (_: IllegalArgumentException) {
        null
    }
}
