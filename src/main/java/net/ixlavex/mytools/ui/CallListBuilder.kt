/*
 * Turns the call list held in state into lazy list rows, keying each row by its entry and passing
 * playback and selection to every row's content.
 */
package net.ixlavex.mytools.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import net.ixlavex.mytools.data.CallEntry

// 通话列表构建器
internal class CallListBuilder(
    private val items: State<List<CallEntry>>,
    private val playback: Playback,
    private val selected: MutableState<CallEntry?>
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Reading the state once means the count, the keys and the row content all index the same
        // list.
        val list = items.value
        scope.items(
            count = list.size,
            key = { index -> CallIdSelector(list[index]) },
            contentType = { null }
        ) { idx ->
            CallItemContent(list, playback, selected).invoke(idx)
        }
    }
}
