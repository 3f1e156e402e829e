/*
 * Closes the open message view by clearing openMessage, which the other message actions also
 * clear.
 */
package net.ixlavex.mytools.ui

import androidx.compose.runtime.MutableState
import net.ixlavex.mytools.data.IntercomMessage

internal class DismissOpenMessage(private val openMessage: MutableState<IntercomMessage?>) : () -> Unit {
    override fun invoke() {
        openMessage.value = null
    }
}
