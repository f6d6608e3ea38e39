package valtaren.zungjunggame.session

import valtaren.zungjunggame.session.hosts.PlayHost
import valtaren.zungjunggame.session.online.OnlinePlayHost
import valtaren.zungjunggame.session.snapshots.FrameSnapshot
import valtaren.zungjunggame.session.snapshots.HandSnapshot
import valtaren.zungjunggame.session.snapshots.SessionSnapshot
import valtaren.zungjunggame.session.snapshots.TableSnapshot
import valtaren.zungjunggame.ui.stack.SessionKind
import valtaren.zungjunggame.ui.stack.Stack

/**
 * Derives the current session kind, the active play host, the live hand and snapshots from the
 * supplied source providers.
 */
class SessionRegistry(
    private val stack: () -> Stack,
    private val localHostSource: () -> PlayHost?,
    private val tutorialHostSource: () -> PlayHost?,
    private val onlineHostSource: () -> PlayHost?,
    private val handSource: () -> LiveHand?,
    private val onlineTableIdSource: () -> String? = { null },
) {
    /** The live online host if an online table is active. */
    val onlineHost: PlayHost? get() = onlineHostSource()

    /** The active play host: online first, then tutorial, then local; null when none is attached. */
    val activeHost: PlayHost? get() = onlineHostSource() ?: tutorialHostSource() ?: localHostSource()
    // Throws rather than returning null, so callers that need a host fail at the point of access
    // instead of later on a null.
    val playHost: PlayHost
        get() = checkNotNull(activeHost) { "No active session host is attached" }
    // Throws when the hand source yields null; use snapshot() when a missing hand is a normal
    // case.
    val liveHand: LiveHand
        get() = checkNotNull(handSource()) { "No live hand is attached" }

    /** Whether a hand is live for the current lifecycle. */
    val boardHosted: Boolean
        get() = when (kind) {
            SessionKind.Tutorial -> handSource()?.active == true
            // Free play needs both an active hand and a non-null state, whereas a tutorial counts
            // as hosted as soon as its hand is active.
            SessionKind.FreePlay -> handSource()?.run { active && state != null } == true
            // Online hosting depends only on the host being attached, never on the hand.
            SessionKind.Online -> onlineHostSource() != null
            SessionKind.Menu -> false
        }

    /** The current lifecycle kind, derived from the active online host first, otherwise the stack. */
    val kind: SessionKind
        get() = when {
            // An attached online host overrides whatever the stack says; otherwise the topmost
            // stack entry that declares a context kind wins, and the menu is the fallback.
            onlineHostSource() != null -> SessionKind.Online
            else -> stack().entries.asReversed().firstNotNullOfOrNull { it.spec.contextKind }
                ?: SessionKind.Menu
        }

    /** True whenever the current kind is not the menu. */
    val sessionOwnsDisplay: Boolean get() = kind != SessionKind.Menu

    /** Immutable current-state view. */
    fun snapshot(): SessionSnapshot {
        // Each source is read again on every call, so the fields can come from slightly different
        // moments if the sources change between reads.
        val table: TableSnapshot? = activeHost?.snapshot
        return SessionSnapshot(
            kind,
            boardHosted,
            table,
            handSource()?.let { HandSnapshot.from(it) },
            onlineTableIdSource(),
        )
    }

    /** One complete frame view; fails when no host or no live hand is attached. */
    fun frame(): FrameSnapshot {
        // Both checks run before anything is built, so a missing host or hand throws and no
        // partial frame is returned.
        val host = playHost
        val live = liveHand
        return FrameSnapshot(
            kind,
            host,
            onlineHostSource() as? OnlinePlayHost,
            live,
            boardHosted,
        )
    }
}
