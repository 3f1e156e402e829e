/*
 * Hands the confirmed bulk delete for one direction and key to Logger.async, then clears the
 * confirmation triple.
 */
package net.ixlavex.mytools.ui

import androidx.compose.runtime.MutableState
import net.ixlavex.mytools.data.Logger

internal class DeleteBulkAction(
    private val direction: String,
    private val key: String,
    private val confirmBulk: MutableState<Triple<String, String, String>?>,
) : () -> Unit {
    override fun invoke() {
        Logger.async(DeleteMessagesTask(direction, key))
        confirmBulk.value = null
    }
}
