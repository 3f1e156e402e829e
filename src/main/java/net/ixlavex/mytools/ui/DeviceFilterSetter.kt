/*
 * Callback that overwrites the device filter state with the given selection, discarding the
 * previous set.
 */
package net.ixlavex.mytools.ui

import androidx.compose.runtime.MutableState

class DeviceFilterSetter(private val deviceFilter: MutableState<Set<String>>) : (Set<String>) -> Unit {
    override fun invoke(selected: Set<String>) {
        deviceFilter.value = selected
    }
}
