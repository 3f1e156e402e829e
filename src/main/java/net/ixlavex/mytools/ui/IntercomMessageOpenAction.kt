/*
 * Invoking this action writes its message into the shared openMessage state, marking it open for
 * every reader of that state.
 */
package net.ixlavex.mytools.ui

import androidx.compose.runtime.MutableState
import net.ixlavex.mytools.data.IntercomMessage

internal class IntercomMessageOpenAction(
    private val message: IntercomMessage,
    private val openMessage: MutableState<IntercomMessage?>,
) : () -> Unit {
    override fun invoke() {
        openMessage.value = message
    }
}
