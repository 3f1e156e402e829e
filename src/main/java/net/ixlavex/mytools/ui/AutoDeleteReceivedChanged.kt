/*
 * Callback that takes a new auto-delete-received value, puts it in the Compose state and saves the
 * same value in Prefs.
 */
package net.ixlavex.mytools.ui

import androidx.compose.runtime.MutableState
import net.ixlavex.mytools.data.Prefs

internal class AutoDeleteReceivedChanged(
    private val autoDeleteReceived: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        autoDeleteReceived.value = value
        Prefs.intercomAutoDeleteReceived = value
    }
}
