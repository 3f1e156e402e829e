package net.ixlavex.mytools.ui

import net.ixlavex.mytools.data.FilterState

class ToggleAppType(
    private val app: AppInfo,
    private val enabled: Boolean,
    private val type: String,
) : (FilterState) -> FilterState {

    /**
     * Enabling the last off type stores an empty set for pkg rather than removing the key.
     */
    override fun invoke(state: FilterState): FilterState {
        val off = state.offTypes(app.pkg)
        // Enabling a type removes it from the app's off set, disabling adds it
        return state.copy(
            appOff = state.appOff + (app.pkg to if (enabled) off - type else off + type),
        )
    }
}
