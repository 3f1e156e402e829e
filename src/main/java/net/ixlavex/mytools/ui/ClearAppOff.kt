/*
 * Returns a FilterState copy without this app's appOff entry; a missing key leaves the map
 * unchanged.
 */
package net.ixlavex.mytools.ui

import net.ixlavex.mytools.data.FilterState

class ClearAppOff(private val app: AppInfo) : (FilterState) -> FilterState {

    override fun invoke(state: FilterState) =
        state.copy(appOff = state.appOff - app.pkg)
}
