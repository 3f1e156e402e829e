/*
 * Opens the delete confirmation for this call with the with-file flag set to true, and clears the
 * current selection in the same step.
 */
package net.ixlavex.mytools.ui

import androidx.compose.runtime.MutableState
import net.ixlavex.mytools.data.CallEntry

// 请求删除确认（含文件）
internal class RequestDelete(
    private val c: CallEntry,
    private val confirmDelete: MutableState<Pair<CallEntry, Boolean>?>,
    private val selected: MutableState<CallEntry?>
) : () -> Unit {
    override fun invoke() {
        confirmDelete.value = c to true
        selected.value = null
    }
}
