/*
 * Callback that replaces the app filter state with the given selection.
 */
package net.ixlavex.mytools.ui

import androidx.compose.runtime.MutableState

class AppFilterSetter(private val appFilter: MutableState<Set<String>>) : (Set<String>) -> Unit {
    override fun invoke(selected: Set<String>) {
        appFilter.value = selected
    }
}
