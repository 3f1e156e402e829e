/*
 * Returns a FilterState copy whose appOff maps this app's package to allOff, replacing any earlier
 * set.
 */
package net.ixlavex.mytools.ui

import net.ixlavex.mytools.data.FilterState

class AppAllOffUpdate(
    private val app: AppInfo,
    private val allOff: Set<String>,
) : (FilterState) -> FilterState {

    override fun invoke(state: FilterState) =
        state.copy(appOff = state.appOff + (app.pkg to allOff))
}
