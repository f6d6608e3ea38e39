package valtaren.zungjunggame.persist

import valtaren.zungjunggame.i18n.AppLocale
import valtaren.zungjunggame.i18n.PlatformLanguages
import valtaren.zungjunggame.state.StateKey
import valtaren.zungjunggame.state.StateStore

/**
 * The stored locale preference.
 */
val appLocaleKey: StateKey<AppLocale> = StateKey(
    namespace = "ui",
    name = "locale",
    schema = AppLocaleSchema,
    default = { AppLocale.DEFAULT },
)

/**
 * The startup locale: the stored choice if there is one, otherwise the best
 * supported match for the platform's ranked preferred languages (written back,
 * so later starts read the stored value).
 *
 * `contains` tells a stored choice apart from a missing cell.
 */
fun StateStore.resolveStartupLocale(): AppLocale {
    // A stored cell that fails to decode falls back to the default, not to platform matching.
    if (contains(appLocaleKey)) return read(appLocaleKey) ?: AppLocale.DEFAULT
    // Reached only when no cell is stored, so platform languages never override a stored choice.
    val resolved = AppLocale.match(PlatformLanguages.preferredTags())
    // Flushed right away so the platform match is stored even if the app exits early.
    write(appLocaleKey, resolved)
    flush()
    // Later starts take the contains branch and return this value.
    return resolved
}
