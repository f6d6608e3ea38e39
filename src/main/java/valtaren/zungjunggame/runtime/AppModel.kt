package valtaren.zungjunggame.runtime

import valtaren.zungjunggame.features.board.BoardRenderInput
import valtaren.zungjunggame.features.score.ScoreBreakdownContent
import valtaren.zungjunggame.features.tutorial.TutorialSnapshot
import valtaren.zungjunggame.render.table.TableRenderInputs
import valtaren.zungjunggame.session.snapshots.SessionSnapshot
import valtaren.zungjunggame.ui.Frame
import valtaren.zungjunggame.ui.stack.SessionKind

/**
 * The single assembled model every leaf renders from — the typed
 * [`Frame.model`][valtaren.zungjunggame.ui.Frame.model].
 *
 * It carries the two independent snapshots (game [session] and
 * [tutorial]) plus the leaf view inputs. A leaf narrows
 * [valtaren.zungjunggame.ui.Component.render]'s `model` with [appModel] and
 * reads only what it needs.
 */
data class AppModel(
    val session: SessionSnapshot,
    val tutorial: TutorialSnapshot,
    val tableInputs: TableRenderInputs,
    val boardRender: BoardRenderInput,
    val scoreBreakdown: ScoreBreakdownContent? = null,
) {
    /**
     * Kept in the companion so every caller shares one instance instead of building a fresh
     * default. Its session is the menu kind, with no board hosted and no table or hand. The score
     * breakdown is left at null, so leaves must treat a missing breakdown as nothing to show.
     */
    companion object {
        /** An inert model: menu session, tutorial absent, default render inputs. */
        val absent = AppModel(
            session = SessionSnapshot(SessionKind.Menu, boardHosted = false, table = null, hand = null),
            tutorial = TutorialSnapshot.Absent,
            tableInputs = TableRenderInputs(),
            boardRender = BoardRenderInput(),
        )
    }
}

/**
 * Narrows the frozen [Frame] to the [AppModel] it must carry. The host
 * assembles that model per frame; anything else is a wiring fault, so it is
 * a loud failure rather than a silent default.
 */
fun Frame.appModel(): AppModel =
    model as? AppModel ?: error(
        "Frame.model is ${model::class.simpleName}; the host must assemble an AppModel per frame",
    )
