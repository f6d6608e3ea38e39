/*
 * Checks two things that routing reads. First, the RouteSpecs entry for each route kind: role,
 * menu surface, session kind, content policy, persistence and back handling. Second, how a
 * FeatureRegistry filled by the features' register calls turns UI actions on a route into intents.
 * Scroll writes become Intent.WriteRouteUi keyed by the route's key, remembered for the online hub
 * but not for the leaderboard modal.
 */
package valtaren.zungjunggame.runtime

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import valtaren.zungjunggame.features.leaderboard.LeaderboardActions
import valtaren.zungjunggame.features.leaderboard.LeaderboardFeature
import valtaren.zungjunggame.features.online.hub.OnlineHubFeature
import valtaren.zungjunggame.input.Intent
import valtaren.zungjunggame.ui.ComponentAction
import valtaren.zungjunggame.ui.RouteUiActions
import valtaren.zungjunggame.ui.stack.ContentPolicy
import valtaren.zungjunggame.ui.stack.LayerRole
import valtaren.zungjunggame.ui.stack.Route
import valtaren.zungjunggame.ui.stack.SessionKind

class RouteRegistryTest {
    @Test
    fun specsCarryTheSurfaceSessionAndContentEachRouteDeclares() {
        val root = RouteSpecs.specFor(Route.Screen(RouteIds.ROOT_MENU))
        assertEquals(LayerRole.Screen, root.role)
        assertTrue(root.menuSurface)
        val board = RouteSpecs.specFor(Route.Layer(RouteIds.LOCAL_BOARD))
        assertEquals(SessionKind.FreePlay, board.contextKind)
        assertFalse(board.onFelt)
        // The tutorial shell declares that it provides a content space, while the coach overlay
        // declares ContentPolicy.InSpace(1) instead of providing its own.
        assertEquals(ContentPolicy.ProvidesSpace, RouteSpecs.specFor(Route.Layer(RouteIds.TUTORIAL_SHELL)).content)
        assertEquals(ContentPolicy.InSpace(1), RouteSpecs.specFor(Route.Overlay(RouteIds.TUTORIAL_COACH)).content)
        // Announced overlays never persist; a dismissable modal closes on back.
        assertFalse(RouteSpecs.specFor(Route.Overlay(RouteIds.AWAY)).policy.persists)
        assertTrue(RouteSpecs.specFor(Route.Modal(RouteIds.LEADERBOARD)).dismissOnBack)
    }

    @Test
    fun routeUiWritesBecomeIntentsRememberedOnlyWhereTheSpecSaysSo() {
        // Both features register into the same registry before any action is mapped.
        val registry = FeatureRegistry()
        LeaderboardFeature.register(registry)
        OnlineHubFeature.register(registry)
        val hub = Route.Layer(RouteIds.ONLINE_HUB)
        // The cast throws if the mapping yields any other intent, so it doubles as a check on the
        // intent type.
        val hubWrite = registry.actionToIntent(hub, RouteUiActions.scroll(12f)) as Intent.WriteRouteUi
        assertEquals(hub.key.value, hubWrite.routeKey)
        assertTrue(hubWrite.remember)
        val board = Route.Modal(RouteIds.LEADERBOARD)
        assertFalse((registry.actionToIntent(board, RouteUiActions.scroll(3f)) as Intent.WriteRouteUi).remember)
        // Dismissing the leaderboard maps through the feature's own actions.
        assertEquals(Intent.LeaderboardDismiss, registry.actionToIntent(board, ComponentAction(LeaderboardActions.DISMISS)))
    }
}
