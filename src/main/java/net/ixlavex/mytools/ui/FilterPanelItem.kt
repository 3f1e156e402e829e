/*
 * Wraps FilterPanel for a lazy list, pairing each of three filters (app, type, device) with its
 * current selection and a setter object. Each setter is built from that filter's MutableState by
 * AppFilterSetter, TypeFilterSetter or DeviceFilterSetter.
 */
package net.ixlavex.mytools.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.FilterPanelItem(
    apps: List<Pair<String, String>>,
    appSel: Set<String>,
    appFilter: MutableState<Set<String>>,
    types: List<String>,
    typeSel: Set<String>,
    typeFilter: MutableState<Set<String>>,
    devices: List<Pair<String, String>>,
    deviceSel: Set<String>,
    deviceFilter: MutableState<Set<String>>,
) {
    // Each setter is keyed on its own state object, so a change to one state rebuilds only that
    // setter.
    val toggleApp = remember(appFilter) { AppFilterSetter(appFilter) }
    val toggleType = remember(typeFilter) { TypeFilterSetter(typeFilter) }
    val toggleDevice = remember(deviceFilter) { DeviceFilterSetter(deviceFilter) }
    FilterPanel(apps, appSel, toggleApp, types, typeSel, toggleType, devices, deviceSel, toggleDevice)
}
