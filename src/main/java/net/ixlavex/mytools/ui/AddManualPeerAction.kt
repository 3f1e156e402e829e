/*
 * Adds a typed peer address to the manual peer set, saves that set to preferences, closes the add
 * dialog and asks the intercom to probe at once.
 */
package net.ixlavex.mytools.ui

import androidx.compose.runtime.MutableState
import net.ixlavex.mytools.data.Prefs
import net.ixlavex.mytools.intercom.Intercom

internal class AddManualPeerAction(
    private val address: MutableState<String>,
    private val manual: MutableState<Set<String>>,
    private val showAdd: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Addresses without a port get the default intercom port
        val peer = address.value.trim().let { if (!it.contains(':')) "$it:${Intercom.DEFAULT_PORT}" else it }
        // Adding to a set leaves an address that is already listed unchanged.
        manual.value = manual.value + peer
        Prefs.intercomManual = manual.value
        showAdd.value = false
        Intercom.probeNow()
    }
}
