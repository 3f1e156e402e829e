/*
 * Clears the shared selected-call state so that no call stays selected.
 */
package net.ixlavex.mytools.ui

import androidx.compose.runtime.MutableState
import net.ixlavex.mytools.data.CallEntry

// 清空选择
internal class ClearSelection(private val selected: MutableState<CallEntry?>) : () -> Unit {
    override fun invoke() { selected.value = null }
}
