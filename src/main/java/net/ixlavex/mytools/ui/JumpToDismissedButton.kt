/*
 * A text button that launches a coroutine in the given scope to animate the list to an index
 * derived from the visible entry count.
 */
package net.ixlavex.mytools.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.ixlavex.mytools.R
import net.ixlavex.mytools.data.NotificationEntry

@Composable
internal fun LazyItemScope.JumpToDismissedButton(
    scope: CoroutineScope,
    listState: LazyListState,
    visible: List<NotificationEntry>,
) {
    TextButton(onClick = {
        scope.launch {
            // The target index is visible.size + 3, so 10 visible entries scroll to item 13. The
            // scroll runs after onClick returns, so cancelling the scope stops it.
            listState.animateScrollToItem(visible.size + 3)
        }
    }) {
        Text(stringResource(R.string.logs_jump_to_dismissed))
    }
}
