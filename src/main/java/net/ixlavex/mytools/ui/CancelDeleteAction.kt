/*
 * Dismisses the pending delete confirmation by clearing the shared call-and-flag pair, without
 * deleting anything.
 */
package net.ixlavex.mytools.ui

import androidx.compose.runtime.MutableState
import net.ixlavex.mytools.data.CallEntry

// 取消删除
internal class CancelDeleteAction(private val confirmDelete: MutableState<Pair<CallEntry, Boolean>?>) : () -> Unit {
    override fun invoke() { confirmDelete.value = null }
}
