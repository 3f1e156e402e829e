/*
 * Hands the deletion of the confirmed message to Logger.async as a DeleteMessageTask, then clears
 * confirmOne to close the confirmation.
 */
package net.ixlavex.mytools.ui

import androidx.compose.runtime.MutableState
import net.ixlavex.mytools.data.IntercomMessage
import net.ixlavex.mytools.data.Logger

internal class DeleteOneAction(
    private val message: IntercomMessage,
    private val confirmOne: MutableState<IntercomMessage?>,
) : () -> Unit {
    override fun invoke() {
        Logger.async(DeleteMessageTask(message))
        confirmOne.value = null
    }
}
