/*
 * Swaps the open message for a delete confirmation of that same message, setting confirmOne before
 * openMessage is cleared.
 */
package net.ixlavex.mytools.ui

import androidx.compose.runtime.MutableState
import net.ixlavex.mytools.data.IntercomMessage

internal class ConfirmOneAction(
    private val message: IntercomMessage,
    private val confirmOne: MutableState<IntercomMessage?>,
    private val openMessage: MutableState<IntercomMessage?>,
) : () -> Unit {
    override fun invoke() {
        confirmOne.value = message
        openMessage.value = null
    }
}
