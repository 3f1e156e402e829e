/*
 * Callback that puts a new auto-delete-sent value in the Compose state and saves the same value in
 * Prefs.
 */
package net.ixlavex.mytools.ui

import androidx.compose.runtime.MutableState
import net.ixlavex.mytools.data.Prefs

internal class AutoDeleteSentChanged(
    private val autoDeleteSent: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        autoDeleteSent.value = value
        Prefs.intercomAutoDeleteSent = value
    }
}
