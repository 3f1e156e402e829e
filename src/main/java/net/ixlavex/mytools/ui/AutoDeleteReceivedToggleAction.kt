/*
 * Flips the auto-delete-received flag, negating the current state once so the screen and Prefs
 * both get that single value.
 */
package net.ixlavex.mytools.ui

import androidx.compose.runtime.MutableState
import net.ixlavex.mytools.data.Prefs

internal class AutoDeleteReceivedToggleAction(
    private val autoDeleteReceived: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        val v = !autoDeleteReceived.value
        autoDeleteReceived.value = v
        Prefs.intercomAutoDeleteReceived = v
    }
}
