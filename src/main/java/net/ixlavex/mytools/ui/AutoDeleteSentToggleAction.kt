/*
 * Flips the auto-delete-sent flag, negating the current state once so the screen and Prefs both
 * get the same value.
 */
package net.ixlavex.mytools.ui

import androidx.compose.runtime.MutableState
import net.ixlavex.mytools.data.Prefs

internal class AutoDeleteSentToggleAction(
    private val autoDeleteSent: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        val v = !autoDeleteSent.value
        autoDeleteSent.value = v
        Prefs.intercomAutoDeleteSent = v
    }
}
