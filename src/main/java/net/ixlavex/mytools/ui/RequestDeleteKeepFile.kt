package net.ixlavex.mytools.ui

import androidx.compose.runtime.MutableState
import net.ixlavex.mytools.data.CallEntry

// 请求删除确认（仅记录）
internal class RequestDeleteKeepFile(
    private val c: CallEntry,
    private val confirmDelete: MutableState<Pair<CallEntry, Boolean>?>,
    private val selected: MutableState<CallEntry?>
) : () -> Unit {
    override fun invoke() {
        // false marks a delete of the record only; the audio file is kept.
        confirmDelete.value = c to false
        selected.value = null
    }
}
