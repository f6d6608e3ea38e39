package valtaren.zungjunggame.runtime

import valtaren.zungjunggame.ui.stack.LayerSpec
import valtaren.zungjunggame.ui.stack.LayerSpecProvider
import valtaren.zungjunggame.ui.stack.Route

/**
 * [LayerSpecProvider] backed by the [ComponentRegistry]: a route's spec is
 * read from the registry by route.
 */
class RegistrySpecProvider(private val registry: ComponentRegistry) : LayerSpecProvider {
    /**
     * Specs come from the same registry that creates components, so a route's spec and component
     * stay tied to one registration.
     */
    override fun specFor(route: Route): LayerSpec = registry.specFor(route)
}
