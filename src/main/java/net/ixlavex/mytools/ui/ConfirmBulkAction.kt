/*
 * Moves from the open message view to a bulk-delete confirmation for this message's direction and
 * key.
 */
package net.ixlavex.mytools.ui

import androidx.compose.runtime.MutableState
import net.ixlavex.mytools.data.IntercomMessage

internal class ConfirmBulkAction(
    private val message: IntercomMessage,
    private val key: String,
    private val name: String,
    private val confirmBulk: MutableState<Triple<String, String, String>?>,
    private val openMessage: MutableState<IntercomMessage?>,
) : () -> Unit {
    override fun invoke() {
        // The triple holds direction, key and name in that order, and DeleteBulkAction later reads
        // the first two.
        confirmBulk.value =
            Triple(
                message.direction,
                key,
                name
            )
        openMessage.value = null
    }
}
